/*
 * Holds a type key plus an insertion-ordered map from property type to bounds, and makes deep
 * copies of itself. copy builds a descriptor with the same type and a fresh map that holds a copy
 * of each bounds object, so later puts into the copy's map leave this one alone. clone returns
 * that copy.
 */
package app.config;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.message.InternedKey;

public class ConfigurationDescriptor implements Cloneable
{
	private final Map< PropertyType, PropertyBounds >	propertyBounds	= new LinkedHashMap<>();
	private final InternedKey							type;

	@Override
	public Object clone()
	{
		return copy();
	}

	public ConfigurationDescriptor( InternedKey aType )
	{
		this.type = aType;
	}

	public InternedKey getType()
	{
		return this.type;
	}

	/**
	 * Returns the live map rather than a copy, so callers that put into it change this descriptor.
	 */
	public Map< PropertyType, PropertyBounds > getPropertyBounds()
	{
		return propertyBounds;
	}

	public void addPropertyBounds( Map< PropertyType, PropertyBounds > propertyBounds2 )
	{
		this.propertyBounds.putAll( propertyBounds2 );
	}

	@Override
	public String toString()
	{
		// Calls getName on the type, so a descriptor built with a null type throws here.
		return "FYIConfigurationDescriptor [type=" + type.getName() + ", propertyBounds(k,v)=" + propertyBounds + "]";
	}

	public ConfigurationDescriptor copy()
	{
		ConfigurationDescriptor result = new ConfigurationDescriptor( this.type );
		Map< PropertyType, PropertyBounds > copy = new LinkedHashMap<>();
		for ( PropertyType key : this.propertyBounds.keySet() )
		{
			copy.put( key, this.propertyBounds.get( key ).copy() );
		}
		result.addPropertyBounds( copy );
		return result;
	}
}
