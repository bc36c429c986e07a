/*
 * Typed keys for payload entries, with one subclass per kind of JSON value. Each key's readFrom
 * copies its field from a parsed JSON object into a JsonMessage through that message's put
 * methods. It reports and swallows any error, so one bad field does not stop the others from being
 * read. The getValue methods read a value back with a default. Two keys are equal when they have
 * the same class and name, so separately built keys of the same kind and name address one payload
 * entry.
 */
package app.core.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContext;
import app.core.EscapeUtils;
import app.core.protocol.MessageTypes;

public abstract class JsonProperty< T >
{

	private final String name;
	private final int	 hashValue;

	public String getName()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		return hashValue;
	}

	public boolean isPresentIn( JsonMessage msg )
	{
		return msg.hasValue( this );
	}

	/**
	 * Package-private, so only subclasses in this package can be created; name must be non-null
	 * because the hash is taken from it.
	 */
	JsonProperty( String name )
	{
		super();
		this.name = name;
		this.hashValue = this.name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		// Comparing classes makes an IntegerProperty and a StringProperty with the same name
		// different keys.
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		JsonProperty< ? > other = (JsonProperty< ? >) obj;
		if ( name != null )
		{
			if ( !name.equals( other.name ) )
				return false;
		}
		else
			if ( other.name != null )
				return false;
		return true;
	}

	public abstract void readFrom( JsonMessage jsonMessage, JSONObject jsonParams );

	public static class IntegerProperty extends JsonProperty< Integer >
	{
		/**
		 * Matches the absent marker, so getValue returns MAX_VALUE for a missing value.
		 */
		Integer defaultValue = Integer.MAX_VALUE;

		public IntegerProperty( String name )
		{
			super( name );
		}

		@Override
		public void readFrom( JsonMessage msg, JSONObject json )
		{
			try
			{
				// A non-numeric value throws, and the error is reported with the field skipped; a
				// parsed value of MAX_VALUE is not stored by putIntValue.
				if ( json.has( getName() ) )
					msg.putIntValue( this, json.getInt( getName() ) );
			}
			catch ( Exception e )
			{
				AppContext.getInstance().getLogger().reportException( e );
			}
		}

		public Integer getValue( JsonMessage msg )
		{
			return msg.getIntOrDefault( this, defaultValue );
		}

	}

	public static class LongProperty extends JsonProperty< Long >
	{
		Long defaultValue = Long.MAX_VALUE;

		public LongProperty( String name )
		{
			super( name );
		}

		@Override
		public void readFrom( JsonMessage msg, JSONObject json )
		{
			try
			{
				// As with integers, a parsed Long.MAX_VALUE is dropped by putLongValue.
				if ( json.has( getName() ) )
					msg.putLongValue( this, json.getLong( getName() ) );
			}
			catch ( Exception e )
			{
				AppContext.getInstance().getLogger().reportException( e );
			}
		}

		public Long getValue( JsonMessage msg )
		{
			return msg.getLongOrDefault( this, defaultValue );
		}

	}

	public static class StringProperty extends JsonProperty< String >
	{
		/**
		 * Integer twin with the same name, created lazily for writeInteger.
		 */
		private IntegerProperty	integerProperty;
		private final Object	lock	= new Object();

		public StringProperty( String name )
		{
			super( name );
		}

		@Override
		public void readFrom( JsonMessage jsonMessage, JSONObject jsonParams )
		{
			try
			{
				// Undoes escaping on read, while toJson applies unicode escaping on write.
				if ( jsonParams.has( getName() ) )
					jsonMessage.writeString( this, EscapeUtils.unescapeJava( jsonParams.getString( getName() ) ) );
			}
			catch ( Exception e )
			{
				AppContext.getInstance().getLogger().reportException( e );
			}
		}

		public String getValue( JsonMessage msg )
		{
			// getString already returns "" for a missing value, so this yields "" rather than null
			// in that case.
			Object result = msg.getString( this );
			return result instanceof String ? (String) result : null;
		}

		public String getValueOrDefault( JsonMessage msg, String dflt )
		{
			// For the same reason, a missing value gives "" rather than dflt.
			Object result = msg.getString( this );
			return result instanceof String ? (String) result : dflt;
		}

		/**
		 * Checks without the lock first and again inside it, so concurrent first calls create only
		 * one twin per property.
		 */
		public IntegerProperty asIntegerProperty()
		{
			IntegerProperty result;
			if ( this.integerProperty != null )
				result = this.integerProperty;
			else
			{
				synchronized ( lock )
				{
					if ( this.integerProperty == null )
						this.integerProperty = new IntegerProperty( getName() );
				}
				result = this.integerProperty;
			}
			return result;
		}
	}

	public static class BooleanProperty extends JsonProperty< Boolean >
	{
		boolean defaultValue;

		public BooleanProperty( String name )
		{
			super( name );
		}

		@Override
		public void readFrom( JsonMessage msg, JSONObject json )
		{
			try
			{
				if ( json.has( getName() ) )
				{
					// Examples: "TRUE" and "true" give true, and "false" gives false. Any other
					// text is read as an int, where 1 gives true and 0 or 2 give false. A value
					// that is neither is reported and not stored.
					boolean value = true;

					// check for true/false as string
					final String text = json.getString( getName() );
					if ( "true".equalsIgnoreCase( text ) )
						value = true;
					else
						if ( "false".equalsIgnoreCase( text ) )
							value = false;
						else
						{
							// check for true/false as 0/1
							value = json.getInt( getName() ) == 1;
						}
					msg.putBoolean( this, value );
				}
			}
			catch ( Exception e )
			{
				AppContext.getInstance().getLogger().reportException( e );
			}
		}

		public Boolean getValue( JsonMessage msg )
		{
			return msg.getBoolean( this, defaultValue );
		}
	}

	public static class ArrayProperty extends JsonProperty< JSONArray >
	{

		public ArrayProperty( String name )
		{
			super( name );
		}

		@Override
		public void readFrom( JsonMessage msg, JSONObject json )
		{
			try
			{
				if ( json.has( getName() ) )
				{
					final JSONArray array = json.getJSONArray( getName() );
					for ( int i = 0; i < array.length(); i++ )
					{
						final Object value = array.get( i );
						// Nested elements go to the message's hook and scalars are appended one at
						// a time. If an element throws, the loop stops and the elements already
						// appended stay stored.
						if ( value instanceof JSONArray || value instanceof JSONObject )
							msg.handleArrayProperty( this, array.getJSONObject( i ) );
						else
							msg.appendValue( this, value );
					}
				}
			}
			catch ( Exception e )
			{
				AppContext.getInstance().getLogger().reportException( e );
			}
		}
	}

	public static class ObjectProperty extends JsonProperty< Object >
	{

		public ObjectProperty( String name )
		{
			super( name );
		}

		@Override
		public void readFrom( JsonMessage msg, JSONObject json )
		{
			// Reading is unsupported: it only logs a warning and stores nothing.
			AppContext.getInstance().getLogger().logWarning( "Not supported" );
		}

		/**
		 * Returns the params object, or null when the key is absent; a lookup exception is
		 * swallowed and also gives null.
		 */
		public JSONObject getNestedObject( JSONObject json )
		{
			JSONObject result = null;
			try
			{
				if ( json.has( MessageTypes.PARAM_TYPE.getName() ) )
					result = json.getJSONObject( MessageTypes.PARAM_TYPE.getName() );
			}
			catch ( JSONException lookupMiss ) {}
			return result;
		}
	}

}
