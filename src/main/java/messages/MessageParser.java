/*
 * Turns FIX strings and built messages into groups: TokenReader yields FixToken tag/value pairs,
 * and these are bucketed into FixFieldMap or ObjectVector groups. A group starts either at chosen
 * begin tags or at the repeated occurrences of one tag. parseFields and parseFieldsFor instead
 * build column-aligned vectors per tag, and parseInto turns those columns into one Message2 per
 * row through NamedSelector objects.
 */
package messages;

import app.NamedSelector;
import app.ObjectVector;
import app.StringVector;

import messages.core.FixTag;

import java.util.Enumeration;

public class MessageParser {
	/**
	 * Tokens before the first begin tag are dropped, and each begin tag opens a new map. With
	 * begin {1}, the input 1=a,2=b,1=c,2=d,2=e gives two maps: {1:a, 2:b} and {1:c, 2:[d,e]}.
	 */
	public static ObjectVector groupByTags(int[] tagsBegin, String message) {
		ObjectVector collection = new ObjectVector();
		TokenReader reader = new TokenReader(message);
		FixToken token = null;
		FixFieldMap map = null;
		while (reader.hasNext()) {
			token = reader.next();
			int tag = token.getTag();
			if (containsTag(tagsBegin, tag)) {
				if (map != null) {
					collection.addElement(map);
				}
				map = new FixFieldMap();
			}
			if (map != null) {
				// setObject returns the previous value, so a repeat is detected after the
				// overwrite and then replaced by a vector holding old and new values.
				Object existing = map.setObject(tag, token.getValue());
				if (existing != null) {
					StringVector ensemble = null;
					if (existing instanceof StringVector) {
						ensemble = (StringVector)existing;
					} else {
						ensemble = new StringVector();
						ensemble.appendString((String)existing);
					}
					ensemble.addElement(token.getValue());
					map.setObject(tag, ensemble);
				}
			}
		}
		if (map != null) {
			collection.addElement(map);
		}
		return collection;
	}

	private static boolean containsTag(int[] tagsBegin, int tag) {
		boolean contained = false;
		for (int i = 0; i < tagsBegin.length; i++) {
			if (tagsBegin[i] == tag) {
				contained = true;
				break;
			}
		}
		return contained;
	}

	public static ObjectVector groupByTag(int tagBegin, String message) {
		return groupByTags(new int[] { tagBegin }, message);
	}

	public static ObjectVector parseGroups(int tagBegin, String message) {
		return groupByTag(tagBegin, message);
	}

	public static ObjectVector groupByTagsOrdered(int[] tagsBegin, String message, boolean removeOrdering) {
		TagPredicate predicate = new TagArrayMatcher(tagsBegin);
		return groupByMessage(predicate, message, removeOrdering);
	}

	/**
	 * With removeOrdering, a begin tag closes the current group as its last token. Without it, a
	 * begin tag opens a new group and tokens before the first one are dropped. For tags 1,2,1,3
	 * and begin {1}, true gives [1],[2,1],[3] and false gives [1,2],[1,3].
	 */
	public static ObjectVector groupByMessage(TagPredicate predicate, String message, boolean removeOrdering) {
		ObjectVector collection = new ObjectVector();
		TokenReader reader = new TokenReader(message);
		FixToken token = null;
		ObjectVector ensemble = null;
		if (removeOrdering) {
			ensemble = new ObjectVector();
		}
		while (reader.hasNext()) {
			token = reader.next();
			if (removeOrdering) {
				ensemble.addElement(token);
				if (predicate.matches(token.getTag())) {
					collection.addElement(ensemble);
					ensemble = new ObjectVector();
				}
			} else {
				if (predicate.matches(token.getTag())) {
					if (ensemble != null) {
						collection.addElement(ensemble);
					}
					ensemble = new ObjectVector();
				}
				if (ensemble != null) {
					ensemble.addElement(token);
				}
			}
		}
		if (removeOrdering) {
			if (!ensemble.isEmpty()) {
				collection.addElement(ensemble);
			}
		} else {
			// The open group is appended unless the collection already contains it; a null group,
			// meaning no begin tag was seen, adds nothing.
			if (ensemble != null && !collection.contains(ensemble)) {
				collection.addElement(ensemble);
			}
		}
		return collection;
	}

	public static abstract class TagPredicate {
		public abstract boolean matches(int tagNumber);
	}

	/**
	 * Gives every tag a StringVector of equal final length, so index i acts as row i. A tag first
	 * seen after others have repeated is padded with nulls up to row maxSize-1. For
	 * 1=a,1=b,1=c,2=x, tag 1 gets [a,b,c] and tag 2 gets [null,null,x]. A final pass pads shorter
	 * columns with trailing nulls.
	 */
	public static FixFieldMap parseFields(String content) {
		FixFieldMap map = new FixFieldMap();
		TokenReader reader = new TokenReader(content);
		FixToken token = null;
		StringVector ensemble = null;
		int maxSize = 0;
		while (reader.hasNext()) {
			token = reader.next();
			Integer tag = Integer.valueOf(token.getTag());
			ensemble = (StringVector)map.get(tag);
			if (ensemble == null) {
				ensemble = new StringVector();
				map.put(tag, ensemble);
			}
			while (ensemble.size() + 1 < maxSize) {
				ensemble.add(null);
			}
			ensemble.add(token.getValue());
			maxSize = Math.max(maxSize, ensemble.size());
		}
		Enumeration elements = map.elements();
		while (elements.hasMoreElements()) {
			ensemble = (StringVector)elements.nextElement();
			while (ensemble.size() < maxSize) {
				ensemble.add(null);
			}
		}
		return map;
	}

	public static ObjectVector splitRepeatingGroup(int tag, Message2 source) {
		Message2 current = null;
		ObjectVector response = new ObjectVector();
		ObjectVector fields = source.getFields();
		FixTag aField = null;
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			aField = (FixTag)fields.get(i);
			if (aField.getTagNumber() == tag) {
				current = new FixMessage("?");
				current.addField(aField);
				response.add(current);
			} else if (current != null) {
				current.addField(aField);
			}
		}
		return response;
	}

	public static ObjectVector splitByTag(int tag, Message2 source) {
		return splitRepeatingGroup(tag, source);
	}

	/**
	 * Works like parseFields but ignores tags not listed in possibleTags, so maxSize and the
	 * padding depend only on the selected tags.
	 */
	public static FixFieldMap parseFieldsFor(String content, Integer[] possibleTags) {
		int maxSize = 0;
		ObjectVector tagSelections = new ObjectVector();
		for (int i = 0; i < possibleTags.length; i++) {
			tagSelections.add(possibleTags[i]);
		}
		FixFieldMap map = new FixFieldMap();
		TokenReader reader = new TokenReader(content);
		FixToken token = null;
		StringVector ensemble = null;
		while (reader.hasNext()) {
			token = reader.next();
			Integer tag = Integer.valueOf(token.getTag());
			if (tagSelections.contains(tag)) {
				ensemble = (StringVector)map.get(tag);
				if (ensemble == null) {
					ensemble = new StringVector();
					map.put(tag, ensemble);
				}
				while (ensemble.size() + 1 < maxSize) {
					ensemble.add(null);
				}
				ensemble.add(token.getValue());
				maxSize = Math.max(maxSize, ensemble.size());
			}
		}
		Enumeration elements = map.elements();
		while (elements.hasMoreElements()) {
			ensemble = (StringVector)elements.nextElement();
			while (ensemble.size() < maxSize) {
				ensemble.add(null);
			}
		}
		return map;
	}

	/**
	 * Uses each selector's getCount as its tag number, reads that tag's column, and applies row i
	 * to the i-th Message2. Rows are created on demand. Null padding is passed to applyTo as null
	 * without calling select.
	 */
	public static ObjectVector parseInto(String content, ObjectVector fieldSelectors) {
		ObjectVector response = new ObjectVector();
		Integer[] possibleTags = new Integer[fieldSelectors.size()];
		for (int i = 0; i < possibleTags.length; i++) {
			possibleTags[i] = Integer.valueOf(((NamedSelector)fieldSelectors.get(i)).getCount());
		}
		FixFieldMap map = MessageParser.parseFieldsFor(content, possibleTags);
		for (int selector = 0; selector < fieldSelectors.size(); selector++) {
			NamedSelector aSelector = (NamedSelector)fieldSelectors.get(selector);
			StringVector fieldValues = (StringVector)map.get(Integer.valueOf(aSelector.getCount()));
			if (fieldValues != null) {
				for (int i = 0; i < fieldValues.size(); i++) {
					Message2 current = null;
					if (response.size() < i + 1) {
						current = new Message2("?");
						response.add(current);
					} else {
						current = (Message2)response.get(i);
					}
					String aValue = (String)fieldValues.get(i);
					aSelector.applyTo(current, aValue != null ? aSelector.select(aValue) : null);
				}
			}
		}
		return response;
	}

	private static class TagArrayMatcher extends TagPredicate {
		private final int[] tags;

		public TagArrayMatcher(int[] tag) {
			this.tags = tag;
		}

		@Override
		public boolean matches(int tagNumber) {
			boolean matched = false;
			for (int i = 0; i < tags.length; i++) {
				if (tagNumber == tags[i]) {
					matched = true;
					break;
				}
			}
			return matched;
		}
	}
}
