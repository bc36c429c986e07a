/*
 * Immutable min, max and step values that are parsed from, and encoded back to, pipe-separated
 * text, with -32768 marking a missing value. parse accepts "min", "min|max" or "min|max|step".
 * Text that starts with # is kept raw, with all three numbers at 0. hashCode comes only from the
 * encoded text, and equals also compares that text, so equal numbers with different text are
 * unequal.
 */
package app.config;

import app.core.AppContext;

public class PropertyBounds implements Cloneable
{
	/**
	 * Every value is the sentinel, so its encoded text is empty.
	 */
	public static final PropertyBounds	UNSET		= new PropertyBounds( -32768d, -32768d, -32768d );
	private final double				min;
	private final double				max;
	private final double				step;
	private final String				encoded;
	private final int					hashValue;

	@Override
	public Object clone()
	{
		return copy();
	}

	public String getEncoded()
	{
		return encoded;
	}

	public double getMax()
	{
		return max;
	}

	public double getMin()
	{
		return min;
	}

	public double getStep()
	{
		return step;
	}

	@Override
	public int hashCode()
	{
		return hashValue;
	}

	/**
	 * Examples: "2|8|0.5" gives min 2, max 8, step 0.5 and encoded "2.0|8.0|0.5". "5" gives min
	 * and max 5 with step 0. "2|8" leaves step missing, so the two-argument constructor sets step
	 * 0 and encodes "2.0|8.0|0.0". "2||1" or "a|8" leaves a bound missing and returns UNSET. A
	 * null spec throws.
	 */
	public static PropertyBounds parse( String aSpec )
	{
		PropertyBounds result;
		if ( aSpec.startsWith( "#" ) )
			result = new PropertyBounds( 0, 0, 0, aSpec );
		else
		{
			// split drops trailing empty tokens, so "2|8|" yields two tokens.
			String[] tokens = aSpec.split( "\\|" );
			double min = parseBound( tokens, 0 );
			double max = tokens.length == 1 ? min : parseBound( tokens, 1 );
			double step = tokens.length == 1 ? 0 : parseBound( tokens, 2 );
			if ( allPresent( min, max, step ) )
				result = new PropertyBounds( min, max, step );
			else
				if ( allPresent( min, max ) )
					result = new PropertyBounds( min, max );
				else
					result = UNSET;
		}
		return result;
	}

	public PropertyBounds( double min, double max )
	{
		this( min, max, 0 );
	}

	public PropertyBounds( double min, double max, double step, String encoded )
	{
		super();
		this.min = min;
		this.max = max;
		this.step = step;
		this.encoded = encoded;
		// encoded must be non-null, or taking its hash throws.
		this.hashValue = this.encoded.hashCode();
	}

	public PropertyBounds( double min, double max, double step )
	{
		super();
		this.min = min;
		this.max = max;
		this.step = step;
		// All three present gives "min|max|step". If only the step is the sentinel, this gives
		// "min|max". If a bound is missing, it gives the empty string.
		this.encoded = allPresent( this.min, this.max, this.step ) ? this.min + "|" + this.max + "|" + this.step : allPresent( this.min, this.max ) ? this.min + "|" + this.max : "";
		this.hashValue = this.encoded.hashCode();
	}

	/**
	 * A copy keeps the encoded text, so a copy made from a "#" spec keeps its raw text.
	 */
	public PropertyBounds copy()
	{
		return new PropertyBounds( min, max, step, encoded );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		PropertyBounds other = (PropertyBounds) obj;
		// Compares the numbers and the encoded text, which the hash comes from.
		return max == other.max && min == other.min && step == other.step && encoded.equals( other.encoded );
	}

	/**
	 * True when no argument equals the sentinel, and also true for an empty argument list.
	 */
	private static boolean allPresent( double... vals )
	{
		for ( double v : vals )
			if ( v == -32768d )
				return false;
		return true;
	}

	/**
	 * Returns the sentinel when the token is absent, empty or not a number; a number format error
	 * is logged at debug level and not rethrown.
	 */
	private static final double parseBound( String[] tokens, int i )
	{
		double result = -32768d;
		try
		{
			if ( tokens.length > i && !tokens[ i ].isEmpty() )
				result = Double.parseDouble( tokens[ i ] );
		}
		catch ( NumberFormatException nfe )
		{
			AppContext.getInstance().getLogger().logDebug( "fyi property bound error " + nfe.getMessage() );
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "FYIPropertyBounds [min=" + min + ", max=" + max + ", step=" + step + ", encoded=" + encoded + "]";
	}
}
