package app.net2;

import app.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the payload model for a download ("DL") request.
 */
public class DownloadPayload
{
    private final String version;
    private final List<DownloadField> fields;
    private final String flags;

    public DownloadPayload(String version, List<DownloadField> fields, String flags)
    {
        this.version = version;
        this.fields = fields;
        this.flags = flags;
    }

    /**
     * formats the payload into a json object and then returns the proper request part
     * as a string, or null if the json could not be built.
     */
    @Override
    public String toString()
    {
        final JSONObject root = new JSONObject();
        try
        {
            root.put("T", "DL");
            if(version != null)
                root.put("V", version);
            JSONObject body = new JSONObject();
            if(flags != null)
                body.put("FG", flags);

            // With null fields there is no "FL" key, but an empty list gives an empty array.
            if(fields != null)
            {
                JSONArray flds = new JSONArray();
                for(DownloadField field : fields)
                {
                    JSONObject f = new JSONObject();
                    f.put("FN", field.getName());
                    if(field.getValue() != null)
                        f.put("FV", field.getValue());
                    flds.put(f);
                }
                body.put("FL", flds);
            }
            root.put("P", body);
        }
        catch(JSONException e)
        {
            LogUtils.logValue("Error creating download payload: " + e.getMessage(), true);
            return null;
        }

        return root.toString();
    }

}
