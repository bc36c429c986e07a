/*
 * Identifies a property by code, with a display name, and keeps a process-wide synchronized
 * registry from code to instance. getOrCreate registers an instance the first time a code appears
 * and returns that same instance afterwards. lookup only reads and returns null for an unknown
 * code. Equality and hash depend on the code alone, so an instance built with the public
 * constructor equals a registered one with the same code.
 */
package app.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PropertyType
{
	/**
	 * Each single call on the map is synchronized on the map itself, which is the same lock
	 * getOrCreate takes for its check-and-put.
	 */
	private static final Map< String, PropertyType >	registry	= Collections.synchronizedMap( new HashMap<>() );

	public static PropertyType lookup( String code )
	{
		return registry.get( code );
	}

	/**
	 * Check, then check again under the lock, so concurrent callers get one instance per code. The
	 * first lookup is a single synchronized read of the map.
	 */
	public static PropertyType getOrCreate( String code, String name )
	{
		PropertyType result = registry.get( code );
		if ( result == null )
			synchronized ( registry )
			{
				result = registry.get( code );
				if ( result == null )
				{
					result = new PropertyType( code, name );
					registry.put( code, result );
				}
			}
		return result;
	}

	private final String code;
	private final String name;
	private final int	 hashValue;

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public int hashCode()
	{
		return hashValue;
	}

	/**
	 * code must be non-null, since the hash is taken from it at construction.
	 */
	public PropertyType( String code, String name )
	{
		super();
		this.code = code;
		this.name = name;
		this.hashValue = code.hashCode();
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		PropertyType other = (PropertyType) obj;
		if ( code != null )
		{
			if ( !code.equals( other.code ) )
				return false;
		}
		else
			if ( other.code != null )
				return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "FYIPropertyType [code=" + code + ", name=" + name + "]";
	}
}
