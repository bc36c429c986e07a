/*
 * Requests and stores the "columns.json" descriptor that ColumnsDescriptor uses to map column
 * labels to Web App ids. The constructor asks for that single file, passing what getFileContent
 * returns for it as the field's version. handleFileDescriptorResponse reads a "DL" response and
 * saves any entry that carries content under "JD", together with its "FV" version. It then
 * reinitializes ColumnsDescriptor from the stored file. Other file names and message types are
 * only logged.
 */
package atws.activity.columnchooser;

import app.LogUtils;
import app.columns.ColumnsDescriptor;
import app.net2.DownloadField;
import app.net2.DownloadPayload;

import atws.shared.persistent.PersistentStorageImpl;
import atws.shared.persistent.SharedPersistentStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppColumnsDescriptorDownloadPayload extends DownloadPayload {
    public WebAppColumnsDescriptorDownloadPayload() {
        super("1", buildFields(), "W");
    }
    private static List<DownloadField> buildFields() {
        String version = PersistentStorageImpl.getInstance().getFileContent("columns.json");
        DownloadField f = new DownloadField("columns.json", version);
        return new ArrayList<>(Arrays.asList(f));
    }

    public static void handleFileDescriptorResponse(JSONObject data) throws JSONException {
        String messageType = data.getString("T");

        if (messageType.equals("DL")) {
            // A missing "P", "FL" or "FN" key throws JSONException to the caller.
            JSONArray fileList = data.getJSONObject("P").getJSONArray("FL");
            for (int i = 0; i < fileList.length(); i++) {
                JSONObject fileEntry = fileList.getJSONObject(i);
                String fileName = fileEntry.getString("FN");

                if (LogUtils.equalsIgnoreEmpty(fileName, "columns.json")) {
                    // Without "JD" the stored copy is kept, and the descriptor is still
                    // reinitialized from local storage.
                    if (fileEntry.has("JD")) {
                        String version = fileEntry.getString("FV");
                        String content = fileEntry.getString("JD");
                        PersistentStorageImpl.getInstance().saveWebAppFile("columns.json", version, content);
                    }
                    // A failure while reading or initializing is logged and does not stop the
                    // remaining entries.
                    try {
                        ColumnsDescriptor.initialize(
                                SharedPersistentStorage.getInstance().readWebAppFile("columns.json")
                        );
                    } catch (Exception ex) {
                        LogUtils.logException(ex);
                    }
                } else {
                    LogUtils.logFailure(String.format(
                            "WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse: unexpected file=%s( data= %s)",
                            fileName, data
                    ));
                }
            }
        } else {
            LogUtils.logFailure(String.format(
                    "WebAppColumnsDescriptorDownloadPayload.handleFileDescriptorResponse: unexpected type=%s( data= %s)",
                    messageType, data
            ));
        }
    }
}
