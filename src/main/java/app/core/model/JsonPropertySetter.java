/*
 * Callback that writes a typed value into a JSON object.
 */
package app.core.model;

import org.json.JSONObject;

public interface JsonPropertySetter< T >
{
	void writeTo( JSONObject json, T value );
}
