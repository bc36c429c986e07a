package app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessors for optional JSON values.
 */
public class JsonHelper {

  /**
   * Returns an <code>Long</code> for the specified key if it exists in the JSON object
   * otherwise <code>null</code>
   *
   * @param object a JSON object, must not be <code>null</code>
   * @param key search term, must not be <code>null</code>
   * @return the value, or <code>null</code> if the key is absent
   */
  public static Long getLongOrNull(JSONObject object, String key) throws JSONException {
    // Only an existing key is read; a present but non-numeric value still makes getLong throw.
    if (object.has(key)) {
      // Boxed, so callers can tell an absent key (null) from a stored zero.
      return Long.valueOf(object.getLong(key));
    }
    return null;
  }

  /**
   * Returns an <code>String</code> for the specified key if it exists in the JSON object
   * otherwise <code>null</code>
   *
   * @param object a JSON object, must not be <code>null</code>
   * @param key search term, must not be <code>null</code>
   * @return the value, or <code>null</code> if the key is absent
   */
  public static String getStringOrNull(JSONObject object, String key) throws JSONException {
    // A key present with a non-string value may make getString throw rather than return null.
    if (object.has(key)) {
      return object.getString(key);
    }
    return null;
  }

  /**
   * Returns an <code>JSONArray</code> for the specified key if it exists in the JSON object
   * otherwise <code>null</code>
   *
   * @param object a JSON object, must not be <code>null</code>
   * @param key search term, must not be <code>null</code>
   * @return the value, or <code>null</code> if the key is absent
   */
  public static JSONArray getArrayOrNull(JSONObject object, String key) throws JSONException {
    // A present key whose value is not an array may make getJSONArray throw instead of returning
    // null.
    if (object.has(key)) {
      return object.getJSONArray(key);
    }
    return null;
  }

  /**
   * Returns an <code>JSONObject</code> for the specified key if it exists in the JSON object
   * otherwise <code>null</code>
   *
   * @param object a JSON object, must not be <code>null</code>
   * @param key search term, must not be <code>null</code>
   * @return the value, or <code>null</code> if the key is absent
   */
  public static JSONObject getObjectOrNull(JSONObject object, String key) throws JSONException {
    // A present key whose value is not an object may make getJSONObject throw instead of returning
    // null.
    if (object.has(key)) {
      return object.getJSONObject(key);
    }
    return null;
  }

  /**
   * Returns an <code>int</code> for the specified key if it exists in the JSON object,
   * otherwise 0.
   *
   * @param object a JSON object, must not be <code>null</code>
   * @param key search term, must not be <code>null</code>
   * @return the value, or 0 if the key is absent
   */
  public static int getIntOrZero(JSONObject object, String key) throws JSONException {
    // Callers cannot tell an absent key from a stored 0; a non-numeric value may throw.
    if (object.has(key)) {
      return object.getInt(key);
    }
    return 0;
  }

  /**
   * Returns a <code>boolean</code> for the specified key if it exists in the JSON object,
   * otherwise <code>false</code>.
   *
   * @param object a JSON object, must not be <code>null</code>
   * @param key search term, must not be <code>null</code>
   * @return the value, or <code>false</code> if the key is absent
   */
  public static boolean getBooleanOrFalse(JSONObject object, String key) throws JSONException {
    // Callers cannot tell an absent key from a stored false; a non-boolean value may throw.
    if (object.has(key)) {
      return object.getBoolean(key);
    }
    return false;
  }
}
