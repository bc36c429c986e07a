/*
 * Base for messages whose content is an ordered map from property to value, turned into JSON on
 * demand. While parsing, each property's readFrom fills the map through the put and write methods,
 * and the typed getters read values back with defaults. toJson writes each entry under its
 * property name and escapes strings. toEnvelope wraps that result with the type entry, version and
 * params, and serialize turns the envelope into a string. Booleans are kept as 1 or 0.
 * Integer.MAX_VALUE and Long.MAX_VALUE act as absent: the put methods skip them.
 */
package app.core.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppContext;
import app.core.EscapeUtils;
import app.core.message.MessageWriter;
import app.core.model.JsonProperty.ArrayProperty;
import app.core.model.JsonProperty.BooleanProperty;
import app.core.model.JsonProperty.IntegerProperty;
import app.core.model.JsonProperty.LongProperty;
import app.core.model.JsonProperty.StringProperty;
import app.core.protocol.CommandRegistry;
import app.core.protocol.MessageTypes;

public abstract class JsonMessage implements MessageWriter
{
	/**
	 * Insertion order fixes the order of the JSON output; putting a value again under an existing
	 * property keeps that property's first position.
	 */
	private final Map< JsonProperty< ? >, Object >	payload	= new LinkedHashMap<>();
	private final TypedKey							type;
	private final int								version;
	private final boolean							compact;
	private Encoding								encoding	= Encoding.FIX_ECONDING;

	protected JsonMessage( TypedKey type, int version )
	{
		this( type, version, false );
	}

	protected JsonMessage( TypedKey type, int version, boolean compact )
	{
		this.type = type;
		this.version = version;
		this.compact = compact;
	}

	/**
	 * Present means a non-null value is stored; the put methods never store null.
	 */
	public boolean hasValue( JsonProperty< ? > prop )
	{
		return this.payload.get( prop ) != null;
	}

	/**
	 * Each item is converted with its own toJson. A null list stores nothing and leaves any
	 * earlier value in place.
	 */
	public void putList( ArrayProperty prop, List< ? extends MessageWriter > items )
	{
		if ( items != null )
		{
			final JSONArray array = new JSONArray();
			for ( MessageWriter item : items )
				array.put( item.toJson() );
			payload.put( prop, array );
		}
	}

	/**
	 * Empty hook that ArrayProperty.readFrom calls for each nested element of a parsed array;
	 * subclasses override it to parse those elements, and by default they are dropped.
	 */
	public void handleArrayProperty( ArrayProperty array, JSONObject json )
	{
	}

	public int getVersion()
	{
		return this.version;
	}

	public TypedKey getSubtype()
	{
		// getString yields "" when no session value is stored, so the registry is then asked with
		// an empty code.
		return CommandRegistry.Command.fromGroupAndCode( getType2(), MessageTypes.SESSION_TYPE.getValueOrDefault( this, "" ) );
	}

	private Object getRawValue( JsonProperty< ? > prop )
	{
		return this.payload.get( prop );
	}

	public TypedKey getType2()
	{
		return this.type;
	}

	/**
	 * Items go into the array as they are, without conversion.
	 */
	public void putCollection( ArrayProperty prop, Collection< ? extends Object > items )
	{
		if ( items != null )
		{
			final JSONArray array = new JSONArray();
			for ( Object item : items )
				array.put( item );
			payload.put( prop, array );
		}
	}

	/**
	 * Stores a single value under a scalar property; a null value is not stored.
	 */
	public void appendValue( JsonProperty< ? > prop, Object arg )
	{
		if ( arg != null )
			payload.put( prop, arg );
	}

	/**
	 * Appends to the array stored under the property, creating it on first use, so appending 1 and
	 * then 2 stores [1,2]. If a non-array value is already stored there, the argument is dropped.
	 */
	public void appendValue( ArrayProperty prop, Object arg )
	{
		Object value = payload.get( prop );
		if ( value == null )
			value = new JSONArray();
		if ( value instanceof JSONArray )
		{
			final JSONArray array = (JSONArray) value;
			array.put( arg );
			payload.put( prop, array );
		}
	}

	public void putBoolean( BooleanProperty prop, boolean arg )
	{
		// getBoolean reads this back as value == 1.
		payload.put( prop, arg ? 1 : 0 );
	}

	/**
	 * MAX_VALUE is the absent marker that IntegerProperty also uses as its default, so passing it
	 * stores nothing and keeps any earlier value.
	 */
	public void putIntValue( IntegerProperty prop, int arg )
	{
		if ( arg != Integer.MAX_VALUE )
			payload.put( prop, arg );
	}

	public void putLongValue( LongProperty prop, long arg )
	{
		if ( arg != Long.MAX_VALUE )
			payload.put( prop, arg );
	}

	@Override
	public void writeString( StringProperty prop, String arg )
	{
		if ( arg != null )
			payload.put( prop, arg );
	}

	@Override
	public void writeInteger( StringProperty prop, Integer arg )
	{
		// The value goes under the property's integer twin. That twin has the same name but a
		// different class, so it is a separate payload key from the string property.
		if ( arg != null )
			payload.put( prop.asIntegerProperty(), arg );
	}

	public void setTimestamp()
	{
		// Seconds since the epoch, narrowed to int.
		putIntValue( MessageTypes.TT_TYPE, (int) ( System.currentTimeMillis() / 1000 ) );
	}

	public int getInt( IntegerProperty prop )
	{
		// Returns MAX_VALUE when absent; the cast throws ClassCastException if a non-Integer was
		// stored under the property.
		Integer value = (Integer) getRawValue( prop );
		return value != null ? value : Integer.MAX_VALUE;
	}

	/**
	 * When absent, an empty array is stored and returned, so appending to the returned array
	 * changes the message.
	 */
	public JSONArray getArray( ArrayProperty prop )
	{
		JSONArray value = (JSONArray) this.getRawValue( prop );
		if ( value == null )
		{
			value = new JSONArray();
			payload.put( prop, value );
		}
		return value;
	}

	public Integer getIntOrDefault( IntegerProperty prop, Integer dflt )
	{
		Integer value = (Integer) getRawValue( prop );
		return value != null ? value : dflt;
	}

	public Long getLongOrDefault( LongProperty prop, Long dflt )
	{
		Long value = (Long) getRawValue( prop );
		return value != null ? value : dflt;
	}

	public boolean getBoolean( BooleanProperty prop, boolean defaultValue )
	{
		Integer value = (Integer) getRawValue( prop );
		boolean result = defaultValue;
		if ( value != null )
			result = value == 1;
		return result;
	}

	/**
	 * Returns "" rather than null when absent.
	 */
	public String getString( StringProperty prop )
	{
		String value = (String) getRawValue( prop );
		return value != null ? value : "";
	}

	/**
	 * The encoding the message is sent with; FIX encoding unless set.
	 */
	public Encoding getEncoding()
	{
		return this.encoding;
	}

	public void setEncoding( Encoding encoding )
	{
		this.encoding = encoding;
	}

	/**
	 * Returns null if building or printing fails. toEnvelope returns null on its own failure, and
	 * the NullPointerException from calling toString on that null is caught here as well.
	 */
	public String serialize( Encoding encoding )
	{
		String result = null;
		try
		{
			result = toEnvelope( encoding ).toString();
		}
		catch ( Exception e )
		{
			AppContext.getInstance().getLogger().reportException( e );
		}
		return result;
	}

	@Override
	public JSONObject toJson()
	{
		try
		{
			JSONObject json = new JSONObject();
			for ( JsonProperty< ? > prop : this.payload.keySet() )
			{
				Object value = this.payload.get( prop );
				// Only String values are unicode-escaped; numbers and arrays are written
				// unchanged.
				if ( value instanceof String )
					json.put( prop.toString(), EscapeUtils.escapeUnicode( (String) value ) );
				else
					json.put( prop.toString(), value );
			}
			return json;
		}
		catch ( Exception e )
		{
			AppContext.getInstance().getLogger().reportException( e );
		}
		return null;
	}

	public JSONObject toEnvelope( Encoding encoding )
	{
		JSONObject result = null;
		try
		{
			result = new JSONObject();

			encoding.writeJson( result, MessageTypes.TEXT_TYPE, this.type, getType() );

			result.put( MessageTypes.VERSION_TYPE.getName(), this.version );

			result.put( MessageTypes.PARAM_TYPE.getName(), toJson() );
		}
		catch ( Exception e )
		{
			AppContext.getInstance().getLogger().reportException( e );
			result = null;
		}
		return result;
	}

	/**
	 * Reads each listed property out of json into this message through its readFrom.
	 */
	protected void writeProperties( JSONObject json, JsonProperty< ? >[] props )
	{
		for ( JsonProperty< ? > prop : props )
			prop.readFrom( this, json );

	}

	@Override
	public String toString()
	{
		// Calls getSubtype, which performs a registry lookup each time the message is printed.
		return this.getClass().getSimpleName() + " [type " + this.type + ", subtype " + getSubtype() + ", version " + this.version + ", payload=" + payload + "]";
	}
}
