/*
 * Fetches ad images for a list of symbols on a background worker, storing each into a primary
 * store and, when one is set, a secondary store, and tells a listener about every symbol that was
 * updated. Subclasses supply the download, the image construction, the size part of the URL, the
 * store that images are read from, and a hook that runs when a pass ends. The running flag is
 * shared by the caller and the worker. It is set before the worker starts and cleared in the
 * worker's finally block along with the worker reference, so only one pass runs at a time, and
 * stop() just interrupts that pass.
 */
package ads;

import app.AsyncLogger;
import app.LogUtils;
import app.ObjectVector;
import app.PortalControl;
import app.ToggleFlag;
import com.connection.thread.DumpableThread;

import java.util.Date;

public abstract class PairedAdBrowser {

    protected static String PATH_PREFIX = "itws/";

    private static String PROD_BASE_URL = "https://www.portal.example/";
    private static String DEMO_BASE_URL = "https://www.portal.example/";

    /**
     * Presence is checked in the primary store, but images are read through getStore(), so the two
     * can refer to different stores.
     */
    private StoreView storeView = new StoreView();
    private String [] symbols = new String[0];
    private ImageStore primaryStore;
    private ImageStore secondaryStore;
    /**
     * primaryDelay is waited once, before the first fetch. secondaryDelay is waited before each
     * secondary fetch and between symbols.
     */
    private long primaryDelay;
    private long secondaryDelay;
    private boolean running;
    private DumpableThread worker;
    /**
     * Static, so worker names stay distinct across all instances of every subclass.
     */
    private static long threadCounter = 0;
    private String name;
    private String accountId;
    

    protected ImageStore getPrimaryStore() {
        return primaryStore;
    }

    protected ImageStore getSecondaryStore() {
        return secondaryStore;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops at the first symbol found in the primary store and returns false when the symbol list
     * is empty.
     */
    public boolean hasImages() {
        boolean result = false;
        for (int i=0; i < symbols.length; i++) {
            if (storeView.containsImage(symbols[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps symbol order and skips any symbol that is not in the primary store.
     */
    public ObjectVector getAvailableImages() {
        ObjectVector images = new ObjectVector();
        for (int i=0; i < symbols.length; i++) {
            if (storeView.containsImage(symbols[i])) {
                images.add(storeView.getImage(symbols[i]));
            }
        }
        return images;
    }


    /**
     * Does nothing while a pass is running. For example, with name "quotes" and a counter of 0,
     * the worker is named "PairedAdBrowser-quotes-0" and the counter moves to 1.
     */
    public void startUpdate(final Runnable listener) {
        if (!running) {
            worker = new DumpableThread("PairedAdBrowser-"+name+"-"+threadCounter++) {
                    @Override
                    public void runTarget() {
                        try {
                            Thread.sleep(primaryDelay);
                            // Each flag builds up across all symbols and turns on once any add to
                            // its store succeeds during this pass.
                            ToggleFlag primaryEnabled = new ToggleFlag();
                            ToggleFlag secondaryEnabled = new ToggleFlag();
                            // isRunning() is checked on each symbol, so an interruption stops the
                            // loop between fetches.
                            for (int i=0; i < symbols.length && isRunning(); i++) {
                                String symbol = symbols[i];
                                
                                boolean replaced = fetchImage(symbol, primaryStore, primaryEnabled);
                                if (secondaryStore!=null) {
                                    Thread.sleep(secondaryDelay);
                                    // When a secondary store is set, the listener fires only if
                                    // both stores received data for this symbol.
                                    replaced &= fetchImage(symbol, secondaryStore, secondaryEnabled);
                                }
                                
                                if (replaced) {
                                    listener.run();
                                }
                                // No wait is made after the last symbol.
                                if (i+1 < symbols.length) {
                                    Thread.sleep(secondaryDelay);
                                }
                            }
                            // This line is reached only if no sleep threw, so an interrupted pass
                            // leaves the enabled state of both stores unchanged.
                            if (isRunning()) {
                                primaryStore.setEnabled(primaryEnabled.isEnabled());
                            }
                            if (isRunning() && secondaryStore != null) {
                                secondaryStore.setEnabled(secondaryEnabled.isEnabled());
                            }
                        } catch (InterruptedException e) {
                            String message = "PairedAdBrowser update was interrupted";
                            LogUtils.logMessage(message);
                            if (AsyncLogger.getInstance()==null) {
                                System.out.println(message);
                            }
                        } catch (Exception e) {
                            String message = "Uncaught exception while updating images: " + e.getMessage();
                            LogUtils.logMessage(message);
                            if (AsyncLogger.getInstance()==null) {
                                System.out.println(message);
                            }
                        } finally {
                            running = false;
                            worker = null;
                            onUpdateFinished();
                        }
                    }
                };
            // Set before start() so that a second startUpdate call from the same thread sees the
            // pass as already running.
            running = true;
            worker.start();
        }
    }

    /**
     * Sends the stored image's timestamp text, or null when the symbol has none yet. The result is
     * read as soon as download returns, so it is true only if the callback delivered non-null data
     * before then. A callback that comes later still stores the image, but the method reports
     * false.
     */
    private boolean fetchImage(final String symbol, final ImageStore store,
                               final ToggleFlag enabled) {
        AdImage oldImage = store.get(symbol);
        String timestamp = oldImage ==  null ? null : oldImage.getTimestampText();
        final ToggleFlag fetched = new ToggleFlag();
        download(timestamp, buildUrl(symbol, store), new ImageCallback() {
                @Override
                public void onImage(byte[] imageData, String mime) {
                    if (imageData!=null) {
                        AdImage image = createImage(symbol, imageData, mime, new Date().getTime());
                        // Once the flag is on it stays on, because a failed add does not turn it
                        // off again.
                        enabled.setEnabled(store.add(image) || enabled.isEnabled());
                        fetched.setEnabled(true);
                    }                                        
                }
            });
        return fetched.isEnabled();

    }

    /**
     * Chooses the base URL according to PortalControl.isTablet().
     */
    private static String baseUrl() {
        return PortalControl.getInstance().isTablet() ? DEMO_BASE_URL : PROD_BASE_URL;
    }

    /**
     * The URL is built in this order: base, URL-encoded account id, the subclass size path built
     * from the store's count and limit, a slash, and then the symbol as it is.
     */
    protected String buildUrl(String symbol, ImageStore store) {
        return new StringBuffer()
            .append(baseUrl())
            .append(LogUtils.encodeSegment(accountId))
            .append(buildSizePath(store.getCount(), store.getLimit()))
            .append('/')
            .append(symbol)
            .toString();
    }



    /**
     * Only signals the worker. running and worker are cleared by the worker's own finally block,
     * so isRunning() can stay true for a short time after this returns.
     */
    public void stop() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    protected abstract AdImage createImage(String symbol, byte[] imageData, String mime, long date);

    /**
     * buildUrl passes the store's count and limit here.
     */
    protected abstract String buildSizePath(int imgCount, int offerCount);

    protected abstract void download(String timestamp, String url, ImageCallback callback);

    protected abstract ImageStore getStore();

    protected abstract void onUpdateFinished();

   
    private class StoreView {
        PairedAdBrowser owner = PairedAdBrowser.this;
        public boolean containsImage(String symbol) {
            return owner.primaryStore.contains(symbol);
        }

        public AdImage getImage(String symbol) {
            return owner.getStore().get(symbol);
        }

    }

    public static interface ImageCallback {
        void onImage(byte[] imageData, String mime);
    }


}
