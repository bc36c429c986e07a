/*
 * Static helpers for HTML text: finding a web address in plain text, spotting a browser-link
 * marker, wrapping body text with a stylesheet and formatting an RGB int as a CSS hex colour.
 */
package news;

import app.LogUtils;

public class HtmlUtils {
    
	private static final String[] prefixes = new String[] { "http://", "https://", "www." };
	

	public static boolean isBrowserLink(final String url) {
		return !LogUtils.isEmpty(url) && url.indexOf("TWS:BROWSER") >= 0;
	}


	public static String findUrl(final String str, int startIx) {
		int foundIx = -1;
		for (int k = 0; k < prefixes.length; k++) {
			// Find the prefix
			final String prefix = prefixes[k];
			int nextPos = str.indexOf(prefix, startIx);
			if (nextPos != -1) {
				if (foundIx == -1) {
					foundIx = nextPos;
				} else {
					// keep the nearest match found so far
					foundIx = Math.min(foundIx, nextPos);
				}
			}
			if (foundIx != -1) {
				// The URL ends at the first whitespace or '>'
				int endIx = -1;
				for (int i = foundIx; i < str.length(); i++) {
					if (isDelimiter(str.charAt(i))) {
						endIx = i;
						break;
					}
				}
				if (endIx == -1) {
					endIx = str.length();
				}
				// Trim those trailing punctuations
				for (int i = endIx; i >= foundIx; i--) {
					if (!isTrailingPunct(str.charAt(i - 1))) {
						break;
					}
					endIx--;
				}
				if (endIx > foundIx) {
					return str.substring(foundIx, endIx);
				}
			}
		}
		return null;
	}


	private static boolean isDelimiter(final char ch) {
		// Every char up to and including the space counts, so tabs and newlines also end a URL.
		return ch <= ' ' || ch == '>';
	}

	private static boolean isTrailingPunct(final char ch) {
		return isDelimiter(ch) || ch == '.' || ch == ';' || ch == ',' || ch == ')' || ch == '(';
	}

	/**
	 * Only opening html and body tags are added, each only when the text lacks it, and the style
	 * block always comes before the body text.
	 */
	public static String wrapHtml(String sBody, String sStyle) {
	    StringBuffer sb = new StringBuffer();
	    
	    // header
	    if (sBody.indexOf("<html>") == -1) {
	        sb.append("<html>");
	    }
	    sb.append("<style type=\"text/css\">").append(" body { font-family: serif; } ").append(sStyle).append(" </style>");
	    
	    // body
	    if (sBody.indexOf("<body>") == -1) {
	        sb.append("<body>");
	    }
	    sb.append(sBody);
	    
	    return sb.toString();
	}
	
	public static String toHexColor(int rgb) {
	    // The mask drops the alpha byte, so 0xFF336699 gives "#336699".
	    return String.format("#%06X", (0xFFFFFF & rgb));
	}
}
