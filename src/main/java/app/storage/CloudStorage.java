/*
 * Defines an abstract storage backend. Subclasses supply delete, download, byte upload, the
 * endpoint and the default bucket, while the base adds a vendor factory, a default-bucket download
 * and a letter encoding of encrypted strings. Each operation reports through a nested abstract
 * task that extends TransferProgress, so progress, completion and errors reach the caller through
 * one object. The enabled and debug flags are static, so every instance and caller shares them
 * through plain setters and getters.
 */
package app.storage;

import app.LogUtils;

import com.connection.auth2.CipherProvider;
import com.connection.auth2.DigestProvider;

public abstract class CloudStorage {
    /**
     * Starts false until setEnabled is called.
     */
    private static boolean enabled;
    private static boolean debug = false;

    public static void setEnabled(boolean enabled) {
        CloudStorage.enabled = enabled;
    }

    public static void setDebug(boolean debug) {
        CloudStorage.debug = debug;
    }

    public static boolean getEnabled() {
        return enabled;
    }


    public static boolean getDebug() {
        return debug;
    }


    public abstract void delete(String key, UploadTask task);

    public abstract void download(String key, String bucket, ByteTransfer task);

    public abstract static class ObjectInfo extends ByteTransfer {
        protected abstract String getKey();

        protected abstract void setLength(long len);
    }


    public abstract static class UploadTask extends TransferProgress {

        protected abstract void start();

        /**
         * The storage's work is done: the task completes and runs its own start.
         */
        protected void execute() {
            // complete runs before start, so the onComplete callback and the progress reset have
            // already happened when start runs.
            complete();
            start();
        }
    }

    public abstract static class ByteTransfer extends TransferProgress {

        protected abstract void onBytes(byte[] bytes);

        protected abstract void finishTransfer();
    }

    public abstract static class ListTask extends TransferProgress {
        protected abstract void execute();
    }

    /**
     * The vendor match is exact and case-sensitive: "S3" builds an S3StorageManager, any other
     * non-null vendor is logged and gives null, and a null vendor returns null without logging.
     */
    public static CloudStorage create(String accessKeyId, String vendor, String url, String bucket, boolean laxVerification) {
        if (vendor != null) {
            if ("S3".equals(vendor)) {
                return new S3StorageManager(url, bucket, accessKeyId, laxVerification);
            } else {
                LogUtils.logVerbose("Unsupported storage vendor type provided: " + vendor);
            }
        }
        return null;
    }

    public static CloudStorage create(String accessKeyId, String vendor, String url, String bucket) {
        return create(accessKeyId, vendor, url, bucket, false);
    }

    /**
     * Reads the object from the default bucket into the transfer (an ObjectInfo gets only the
     * object's length/timestamp).
     */
    public void download(String key, ByteTransfer transfer) {
        download(key, getDefaultBucket(), transfer);
    }


    public abstract void uploadBytes(String fileName, byte[] data, ListTask task);


    /**
     * Input that LogUtils.isEmpty reports as empty comes back unchanged; otherwise s is taken in
     * the platform default charset, encrypted, and written out as two letters per byte.
     */
    public static String encodeToLetters(String s) {
        if (!LogUtils.isEmpty(s)) {
            byte[] result = encrypt(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < result.length; ++i) {
                int i1 = result[i];
                // Masking each nibble drops the sign extension of negative bytes, so every letter
                // falls in 'a' to 'p'; e.g. byte 0x3A gives 'd' then 'k'.
                int w = (i1 >> 4) & 0x0F;
                int w1 = i1 & 0x0F;
                sb.append((char) (w + 'a'));
                sb.append((char) (w1 + 'a'));
            }
            s = sb.toString();
        }
        return s;
    }

    private static byte[] encrypt(byte[] bytes) {
        try {
            return CipherProvider.getInstance().transform(bytes);
        } catch (Exception e) {
            LogUtils.logException(e);
            // Any failure is logged and then rethrown unchecked, carrying only the original
            // message and not the cause.
            throw new RuntimeException(e.getMessage());
        }
    }


    protected static byte[] decrypt(byte[] bytes) {
        try {
            return DigestProvider.getInstance().digest(bytes);
        } catch (Exception e) {
            LogUtils.logException(e);
            throw new RuntimeException(e.getMessage());
        }
    }

    public abstract String getEndpoint();

    public abstract String getDefaultBucket();
}
