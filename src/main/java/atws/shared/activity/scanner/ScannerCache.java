/*
 * Keeps, in one process-wide instance, the scanners defined in the cloud and a persisted list of
 * saved scanners. getInstance loads the saved list from user storage as newline-separated
 * name|payload lines. It does this on the first call that finds storage available. addListener
 * either notifies at once if the cloud list is loaded, or queues a download on the cloud worker
 * thread. The download callback parses MOSAIC and ADVSCAN entries and refreshes the payloads of
 * saved scanners with matching names. It then writes the saved list back and notifies the
 * registered listener. Only one listener is held; registering another replaces it.
 */
package atws.shared.activity.scanner;

import app.LogUtils;
import app.storage.CloudStorage;
import app.storage.CloudWorkerThread;
import app.store.ConnectionListener;
import app.store.NamedItem;

import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.util.FieldTokenizer;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pricing.TradingControl;

public class ScannerCache {

    /**
     * Created lazily under the lock; reset drops it so the next getInstance builds a fresh cache.
     */
    private static ScannerCache instance;
    private static final Object lock = new Object();

    /**
     * Null until the cloud callback sets it in onBytes or finishTransfer.
     */
    private ArrayList<NamedItem> scanners;
    /**
     * Saved scanners with the display name as key and the payload as value; stays null until user
     * storage is available.
     */
    private CopyOnWriteArrayList<NamedItem> savedScanners;
    private ConnectionListener listener;
    /**
     * Set by the success callbacks; once true, addListener notifies immediately instead of
     * downloading again.
     */
    private boolean loaded = false;
    private boolean loadFailed = false;

    public static ScannerCache getInstance() {
        ScannerCache result = instance;
        if (result == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ScannerCache();
                result = instance;
            }
        }
        // Runs on every call, but only reads storage while savedScanners is still null.
        result.loadFromStorage();
        return result;
    }

    public static void reset() {
        synchronized (lock) {
            instance = null;
        }
    }

    public ArrayList<NamedItem> getScanners() {
        return scanners;
    }

    public boolean getLoadFailed() {
        return loadFailed;
    }

    private void loadFromStorage() {
        PersistentSettings userPersistentStorage = UserPersistentStorage.getCurrent();
        if (savedScanners == null && userPersistentStorage != null) {
            savedScanners = new CopyOnWriteArrayList<NamedItem>();
            String savedScannersString = userPersistentStorage.getSavedScanners();
            if (savedScannersString != null) {
                // Each line becomes one item; e.g. the stored text "A|p1\nB|p2" yields A with p1
                // and B with p2.
                FieldTokenizer tokenizer = new FieldTokenizer(savedScannersString, "\n");
                while (tokenizer.hasMoreTokens()) {
                    NamedItem namedItem = parseScanner(tokenizer.nextToken());
                    // Lines with fewer than two fields parse to null and are skipped.
                    if (namedItem != null)
                        savedScanners.add(namedItem);
                }
            }
        }
    }

    /**
     * Keeps the first two '|' fields as key and value; e.g. "Gap|abc|x" gives key Gap and value
     * abc, and the third field is dropped.
     */
    private NamedItem parseScanner(String savedScannersString) {
        FieldTokenizer tokenizer = new FieldTokenizer(savedScannersString, "|");
        ArrayList<String> params = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            params.add(tokenizer.nextToken());
        }
        return params.size() > 1 ?
                new NamedItem(params.get(0), params.get(1)) : null;
    }

    /**
     * If the cloud list is already loaded, onConnected is called synchronously on the caller's
     * thread. Otherwise each call submits a download, and the callback notifies whichever listener
     * is registered when it completes.
     */
    public void addListener(ConnectionListener listener) {
        this.listener = listener;
        if (loaded)
            listener.onConnected();
        else
            CloudWorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    // Cloud storage can be gone by the time the task runs; the download is then
                    // skipped and no listener is called.
                    CloudStorage tradingCloudStorage = TradingControl.getInstance().getCloudStorage();
                    if (tradingCloudStorage == null) {
                        LogUtils.logRecord("'getScannersFromCloud' failed since CloudStorageManager is already " +
                                "destroyed.");
                        return;
                    }
                    tradingCloudStorage.download("tws.scan", tradingCloudStorage.getEndpoint(), new ScannerCloudCallback());
                }
            });
    }

    /**
     * Clears only when the given listener is the current one, so an outdated caller cannot
     * unregister its replacement.
     */
    public void removeListener(ConnectionListener listener) {
        if (this.listener == listener)
            this.listener = null;
    }

    private class ScannerCloudCallback extends CloudStorage.ByteTransfer {
        @Override
        protected void onError(String errorReason) {
            // Read by ScannerSettings.isReady. loaded stays false, so the next addListener starts
            // another download.
            loadFailed = true;
            // Reading the field once into a local keeps a concurrent removeListener from nulling
            // it between the check and the call.
            ConnectionListener current = listener;
            if (current != null) {
                current.onDisconnected();
            }
        }

        @Override
        protected void onProgress(int percentage) {
        }

        @Override
        protected void finishTransfer() {
            // Ends the transfer with an empty cloud list and marks it loaded.
            scanners = new ArrayList<NamedItem>();
            loaded = true;
            ConnectionListener current = listener;
            if (current != null) {
                current.onConnected();
            }
        }

        @Override
        protected void onBytes(byte[] bytes) {
            String mosaicResponse;
            try {
                // Decodes with the platform default charset.
                mosaicResponse = new String(bytes);
                JSONArray scannerArray = new JSONArray(mosaicResponse);
                ArrayList<NamedItem> scannerList = new ArrayList<NamedItem>();
                outer:
                for (int i = 0; i < scannerArray.length(); i++) {
                    JSONObject scannerObj = scannerArray.getJSONObject(i);
                    String scanType = scannerObj.getString("type");
                    // Entries of any other type are skipped; e.g. of entries typed MOSAIC, ADVSCAN
                    // and anything else, only the first two are listed.
                    if (scanType.equals("MOSAIC") || scanType.equals("ADVSCAN")) {
                        scannerList.add(new NamedItem(scannerObj.getString("displayName"), scannerObj.getString("payload")));
                        if (savedScanners != null) {
                            // Refresh the stored payload of the first saved scanner with the same name.
                            for (NamedItem namedItem : savedScanners) {
                                if (namedItem.getKey().equals(scannerObj.getString("displayName"))) {
                                    namedItem.setValue(scannerObj.getString("payload"));
                                    // Stops at the first saved scanner with that name and moves on
                                    // to the next cloud entry.
                                    continue outer;
                                }
                            }
                        }
                    }

                }
                // Assigned only after the whole array parses; a JSON error leaves the previous
                // list in place.
                scanners = scannerList;
            } catch (JSONException ex) {
                LogUtils.logFailure("Incoming JSON is invalid and cannot be parsed: " + ex.getMessage());
            }
            // The saved list is written back, loaded is set and the listener notified even when
            // parsing failed.
            if (savedScanners != null) {
                saveToStorage();
            }

            loaded = true;
            ConnectionListener current = listener;
            if (current != null) {
                current.onConnected();
            }
        }
    }

    /**
     * Writes name|payload lines joined by newlines with no trailing newline, the format
     * loadFromStorage reads; an empty list stores an empty string.
     */
    private void saveToStorage() {
        PersistentSettings storage = UserPersistentStorage.getCurrent();
        if (storage != null) {
            StringBuffer tempString = new StringBuffer();
            for (int i = 0, last = savedScanners.size() - 1; i <= last; i++) {
                NamedItem listScanner = savedScanners.get(i);
                tempString.append(listScanner.getKey());
                tempString.append("|");
                tempString.append(listScanner.getValue());
                if (i < last)
                    tempString.append("\n");
            }
            storage.setSavedScanners(tempString.toString());
        }
    }
}
