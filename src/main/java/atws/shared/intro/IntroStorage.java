/*
 * Converts intro descriptors to and from one JSON text holding a RECORDS array, keeping the
 * decoded records in a map keyed by each record's ID. load and saveDescriptors each replace the
 * whole map. loadDescriptors copies matching records into descriptors, and serialize writes the
 * map back out. Output order follows the map, not the descriptor list. Empty or unparseable input
 * yields an empty record set instead of an error.
 */
package atws.shared.intro;

import app.LogUtils;
import app.ThrottledLogger;

import properties.Loadable;
import properties.TextSerializable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps intro descriptor records as JSON objects keyed by their id.
 */
public class IntroStorage<I extends IntroDescriptor> implements Loadable, TextSerializable {

    private final static ThrottledLogger logger = new ThrottledLogger("IntroStorage");
    /**
     * load, saveDescriptors and serialize lock on this map, so each rebuild or dump happens as one
     * step.
     */
    private final Map<String, JSONObject> records = new ConcurrentHashMap<>();

    @Override
    public void load(final String data) {
        synchronized (records) {
            // Clearing first means empty or unparseable input leaves no records at all.
            records.clear();

            if (!LogUtils.isEmpty(data)) {
                final JSONObject json = parseOrCreate(data);

                // parseOrCreate always supplies a RECORDS array, so the array is not null here.
                final JSONArray array = json.optJSONArray("RECORDS");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        final JSONObject object = array.getJSONObject(i);
                        // A later record with the same ID replaces an earlier one. An entry that
                        // is not an object, or that has no ID, is logged and skipped.
                        records.put(object.getString("ID"), object);
                    } catch (JSONException e) {
                        logger.logError("Record decode failed!", e);
                    }
                }
            }
        }
    }


    /**
     * Always returns an object holding a RECORDS array. Unparseable text, or a missing or
     * non-array RECORDS value, is replaced, and this is logged only when the input was non-empty.
     * serialize passes null to get a fresh, empty shell.
     */
    private JSONObject parseOrCreate(final String data) {
        JSONObject json;
        final boolean empty = LogUtils.isEmpty(data);

        try {
            json = empty ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            // do not log exception if data did not exist
            if (!empty) {
                logger.logError("Failed to parse JSON!", e);
            }
            json = new JSONObject();
        }

        try {
            json.getJSONArray("RECORDS");
        } catch (JSONException e) {
            // do not log exception if data did not exist
            if (!empty) {
                logger.logError("Failed to parse JSON RECORDS!", e);
            }
            // add new array
            final JSONArray array = new JSONArray();
            try {
                json.put("RECORDS", array);
            } catch (JSONException ignore) {
            }
        }
        
        return json;
    }

    public void saveDescriptors(final List<I> descriptors) {
        synchronized (records) {
            records.clear();
            for (I descriptor : descriptors) {
                try {
                    final JSONObject object = descriptor.toJson();
                    // Records are keyed by the ID that toJson wrote, so for duplicate ids the last
                    // descriptor wins.
                    if (object != null) {
                        records.put(object.getString("ID"), object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String serialize() {
        final JSONObject json = parseOrCreate(null);
        synchronized (records) {
            final JSONArray array = json.optJSONArray("RECORDS");
            final Collection<JSONObject> items = records.values();
            for (JSONObject item : items) {
                array.put(item);
            }
        }
        return json.toString();
    }

    public void loadDescriptors(final List<I> descriptors) {
        for (I descriptor : descriptors) {
            // Descriptors with no stored record keep their current state and display time.
            final JSONObject object = records.get(descriptor.getId());
            if (object != null) {
                try {
                    descriptor.fromJson(object);
                } catch (JSONException e) {
                    logger.logError("Failed to load descriptor JSON!", e);
                }
            }
        }
    }
}
