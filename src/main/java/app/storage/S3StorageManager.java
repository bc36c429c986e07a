/*
 * Stores, fetches and deletes per-user objects over HTTP using presigned URLs that carry
 * Signature, Expires and AWSAccessKeyId query parameters. Each public operation builds a string to
 * sign and sends it as a one-item list to TradingControl for signing. The signer's callback queues
 * the network work on CloudWorkerThread, where a perform method checks the single response, builds
 * the URL and sends the request, retrying only while the response code stays negative, for at most
 * three attempts. Uploads are compressed before hashing and sending, and downloads are
 * decompressed while a counting stream tracks raw bytes for progress. Stages check task.isDone()
 * so a cancelled task stops early, and outcomes go back through fail, execute, finishTransfer or
 * onBytes.
 */
package app.storage;

import app.LogUtils;
import app.ObjectVector;
import app.Base64Codec;
import app.Compressor;
import app.StringUtils;
import app.net.StreamConnection;
import pricing.TradingControl;
import signing.SignCallback;
import signing.SignItem;
import signing.SignResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

class S3StorageManager extends CloudStorage {
    /**
     * Sent as the AWSAccessKeyId query parameter on every signed URL.
     */
    private final String accessKeyId;
    /**
     * Computed once from the user id; every object path is "/" + objectPrefix + "." + the encoded
     * filename.
     */
    private final String objectPrefix;
    /**
     * Only passed along with each SignItem to the signer.
     */
    private final boolean secure;
    /**
     * Always starts with a scheme; buildSignedUrl appends the bucket, the object path and the
     * query to it.
     */
    private final String baseUrl;

    S3StorageManager(String baseUrl, String appKey, String userId, boolean secure) {
        accessKeyId = appKey;
        objectPrefix = encodeToLetters(userId);
        this.secure = secure;
        // When getDebug() is true, the caller's base URL is ignored and the fixed local address is
        // used instead.
        if (getDebug()) {
            baseUrl = "http://10.0.2.2:8080";
        }
        this.baseUrl = (baseUrl.toLowerCase().startsWith("http") ? "" : "https://") + baseUrl;
        LogUtils.logMessage("S3StorageManager initialized for user " + StringUtils.obfuscate(userId));
    }

    /**
     * Compresses the data and builds the signed-request text on the calling thread, then asks for
     * a signature; the upload itself runs later on the worker thread. An exception here, for
     * example from compression, fails the task, while signer errors arrive through onError.
     */
    @Override
    public void uploadBytes(final String filenameBase64Encoded, final byte[] data, final ListTask task) {
        try {
            // On a successful upload the addProgress steps add up to 100: 10 here, 15 after the
            // request, 15 in extractSignedBlock, then 30, 25 and 5 in performUpload.
            task.addProgress(10);

            if (task.isDone()) {
                return;
            }

            final PutDataHolder holder = buildPutRequest(filenameBase64Encoded, data);

            if (task.isDone()) {
                return;
            }

            // Exactly one SignItem is sent, which is why extractSignedBlock accepts only a
            // one-element response list.
            TradingControl.getInstance().requestSignature(wrapInBlockList(new SignItem(holder.getRequestString(), secure)),
                    new SignCallback() {
                        @Override
                        public void onResponses(ObjectVector list) {
                            // The callback does no I/O itself; it hands the response list to the
                            // worker thread.
                            dispatchUpload(list, holder, task);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            task.fail(errorMsg);
                        }
                    });

            task.addProgress(15);
        } catch (Exception x) {
            LogUtils.logException(x);
            task.fail(x.getMessage());
        }
    }

    /**
     * Queues performUpload on the shared CloudWorkerThread so the signer's callback thread is not
     * blocked by network work.
     */
    private void dispatchUpload(final ObjectVector list, final PutDataHolder holder, final ListTask task) {
        CloudWorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                performUpload(list, holder, task);
            }
        });
    }

    /**
     * The bytes that are uploaded are the compressed form of data, so the checksum and the sent
     * length both describe compressed content, not the caller's input.
     */
    private PutDataHolder buildPutRequest(String filenameBase64Encoded, byte[] data) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        OutputStream c = Compressor.getInstance().wrapOutput(s);
        c.write(data);
        c.flush();
        // Closing the compressor before reading s makes sure everything it buffered has been
        // written out.
        c.close();
        PutDataHolder holder = new PutDataHolder();
        byte[] contentToUpload = s.toByteArray();
        holder.setFilePath("/" + objectPrefix + "." + filenameBase64Encoded);
        holder.setContentBytes(contentToUpload);
        // The checksum is the Base64 of decrypt() applied to the compressed bytes. The same string
        // is signed and later sent as the Content-Md5 header, so the two must stay identical.
        holder.setContentMd5(new String(Base64Codec.encode(decrypt(holder.getContentBytes()))));
        // The string to sign has five lines: verb, checksum, content type, 600, then bucket and
        // object path. The content type here must equal the Content-Type header sent in
        // performUpload.
        holder.setRequestString("PUT\n" + holder.contentMd5 + "\nbinary/octet-stream\n" + 600 + "\n" +
                "/cl.ibllc" + holder.getFilePath());
        return holder;
    }

    /**
     * Runs on the worker thread once the signature has arrived, streaming the prepared bytes with
     * a PUT request and reporting the outcome on the task.
     */
    private void performUpload(final ObjectVector list, final PutDataHolder holder,
                               final ListTask task) {
        if (task.isDone()) {
            return;
        }

        // A null result means extractSignedBlock has already failed the task, so nothing more is
        // reported here.
        final SignResponse response = extractSignedBlock(list, task);
        if (response == null) {
            return;
        }
        StreamConnection conn = null;
        OutputStream contentStream = null;
        try {
            int contentLength = holder.getContentBytes().length;

            // The Expires value in the URL comes from the signer's response, not from the 600 in
            // the signed text.
            String url = buildSignedUrl(holder.getFilePath(), response.getDigest(), "/cl.ibllc",
                    response.getExpirationTime());
            // The full signed URL is logged only when getEnabled() is true; otherwise only the
            // object path is logged.
            LogUtils.logValue("S3: Opening URL connection to upload " + (getEnabled() ? url : holder.getFilePath()),
                    true);

            Hashtable requestHeaders = new Hashtable();
            requestHeaders.put("Content-Md5", holder.getContentMd5());
            requestHeaders.put("Content-Type", "binary/octet-stream");

            if (task.isDone()) {
                return;
            }

            task.addProgress(30);
            LogUtils.logValue("S3: Starting file upload", true);
            int responseCode = -1;
            // Only a negative value from conn.getType() leads to another attempt. Any code of zero
            // or more, including error codes, ends the loop, so a failing status is never retried.
            for (int tries = 0; responseCode < 0 && tries < 3; tries++) {
                if (task.isDone()) {
                    return;
                }

                // Each attempt opens a fresh connection and writes the whole body again from
                // offset zero.
                conn = StreamConnection.openWrite(url, "PUT", requestHeaders);
                contentStream = conn.openOutputStream();

                // Gives the task a hook that closes this attempt's connection.
                task.setOnComplete(closeConnection(conn));

                final int b = 256 * 4;
                int ofs;
                // Writes in 1024-byte chunks: for 2500 bytes it writes 1024, 1024 and 452,
                // reporting 1024, 2048 and 2500 of 2500 to updateProgress.
                for (ofs = 0; ofs < contentLength; ofs += b) {
                    if (task.isDone()) {
                        return;
                    }

                    int l = Math.min(b, contentLength - ofs);
                    contentStream.write(holder.getContentBytes(), ofs, l);
                    task.updateProgress(ofs + l, contentLength, 25);
                }
                contentStream.flush();

                if (task.isDone()) {
                    return;
                }
                // The response code is read only after the whole body has been written and
                // flushed.
                responseCode = conn.getType();

                // every attempt closes its own stream and connection
                try {
                    contentStream.close();
                } catch (IOException ignored) {
                    // ignore
                }
                contentStream = null;
                try {
                    conn.close();
                } catch (IOException ignored) {
                    // ignore
                }
                conn = null;
            }
            // If all three attempts returned negative codes, responseCode is still negative here
            // and fails the check below like any non-200 code.
            task.addProgress(25);

            if (responseCode != 200) {
                LogUtils.logFailure("S3: Error: response code after upload = " + responseCode);
                task.fail("Unexpected response code: " + responseCode);
                return;
            }

            if (task.isDone()) {
                return;
            }

            task.addProgress(5);
            // execute() is called only after a 200 response on an uncancelled task.
            task.execute();
        } catch (Exception x) {
            if (task.isDone()) {
                LogUtils.logVerbose("S3: file upload has been cancelled");
            } else {
                LogUtils.logError("S3: Error, can't upload: ", x);
                task.fail(x.getMessage());
            }
        } finally {
            if (contentStream != null) {
                try {
                    contentStream.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Closing errors are swallowed, so the returned Runnable never throws an IOException.
     */
    private Runnable closeConnection(final StreamConnection conn) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    conn.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        };
    }

    /**
     * Follows the same sign-then-dispatch flow as uploadBytes. bucketPath is used both in the
     * signed text and as the URL's bucket, so the two stay consistent.
     */
    @Override
    public void download(final String filenameBase64Encoded, final String bucketPath, final ByteTransfer task) {
        try {
            task.addProgress(10);

            if (task.isDone()) {
                return;
            }

            final GetDataHolder holder = buildGetRequest(filenameBase64Encoded, bucketPath);

            if (task.isDone()) {
                return;
            }

            TradingControl.getInstance().requestSignature(wrapInBlockList(new SignItem(holder.getRequestString(), secure)),
                    new SignCallback() {
                        @Override
                        public void onResponses(ObjectVector list) {
                            // bucketPath is passed through so performDownload builds the URL with
                            // the same bucket that was signed.
                            dispatchDownload(list, holder, bucketPath, task);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            task.fail(errorMsg);
                        }
                    });

            task.addProgress(15);
        } catch (Exception e) {
            LogUtils.logException(e);
            task.fail(e.getMessage());
        }
    }

    private void dispatchDownload(final ObjectVector list, final GetDataHolder holder, final String bucketPath,
                                  final ByteTransfer task) {
        CloudWorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                performDownload(list, holder, bucketPath, task);
            }
        });
    }

    /**
     * With no checksum or content type, the signed text is "GET", two empty lines, 600, then
     * bucketPath followed by the object path.
     */
    private GetDataHolder buildGetRequest(String filenameBase64Encoded, String bucketPath) {
        GetDataHolder holder = new GetDataHolder();
        holder.setFilePath("/" + objectPrefix + "." + filenameBase64Encoded);
        holder.setRequestString("GET\n\n\n" + 600 + "\n" + bucketPath + holder.getFilePath());
        return holder;
    }

    /**
     * An ObjectInfo task only gets the object's length from the response; any other task receives
     * the whole decompressed body through onBytes.
     */
    private void performDownload(final ObjectVector list, final GetDataHolder holder,
                                 final String defaultBucket, final ByteTransfer task) {
        if (task.isDone()) {
            return;
        }

        final SignResponse response = extractSignedBlock(list, task);
        if (response == null) {
            return;
        }

        final String key;
        final ObjectInfo objectInfo;
        // Only tasks that are ObjectInfo instances get a key and the extra request header.
        if (!(task instanceof ObjectInfo)) {
            key = null;
            objectInfo = null;
        } else {
            objectInfo = (ObjectInfo) task;
            key = objectInfo.getKey();
        }

        StreamConnection conn = null;
        InputStream data = null;
        ByteArrayOutputStream out = null;
        try {
            String url = buildSignedUrl(holder.getFilePath(), response.getDigest(), defaultBucket, response.getExpirationTime());
            LogUtils.logValue("S3: Opening URL connection to download " + (getEnabled() ? url : holder.getFilePath()), true);

            final Hashtable headers = new Hashtable();
            // The Content-Type header is sent with an empty value, matching the empty content-type
            // line in the signed text.
            headers.put("Content-Type", "");
            if (objectInfo != null) {
                // The ObjectInfo key becomes the name of an extra header with an empty value.
                headers.put(key, "");
            }

            int responseCode = -1;
            for (int tries = 0; responseCode < 0 && tries < 3; tries++) {
                // Closes the previous attempt's connection before retrying. Unlike the upload
                // loop, the final connection stays open so its body can be read.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ignored) {
                    } finally {
                        conn = null;
                    }
                }

                if (task.isDone()) {
                    return;
                }

                conn = StreamConnection.open(url, "GET", headers);
                responseCode = conn.getType();
            }

            LogUtils.logMessage("S3: Response code during downloading = " + responseCode);

            if (task.isDone()) {
                return;
            }

            task.addProgress(30);
            // A 404 ends the transfer through finishTransfer rather than fail, so a missing object
            // is not reported as an error.
            if (responseCode == 404) {
                task.finishTransfer();
                return;
            }

            if (responseCode != 200) {
                LogUtils.logFailure("S3: Failed, response code was " + responseCode);
                task.fail("Unexpected response code: " + responseCode);
                return;
            }

            // ObjectInfo tasks stop here without reading the body. With a key, the connection's
            // length is recorded; with an empty key, Long.MAX_VALUE is recorded after logging the
            // failure.
            if (objectInfo != null) {
                if (LogUtils.isNotEmpty(key)) {
                    objectInfo.setLength(conn.getLength());
                } else {
                    LogUtils.logFailure("S3StorageManager: no field name in request.");
                    objectInfo.setLength(Long.MAX_VALUE);
                }
                return;
            }

            // The counting stream sits under the decompressor, so it counts compressed bytes from
            // the network, which matches the scale of getContentLength().
            ProgressInputStream progressStream = new ProgressInputStream(conn.openInputStream());

            data = Compressor.getInstance().wrapInput(progressStream);
            out = new ByteArrayOutputStream();

            // Lets the task close the connection, which ends a blocking read when the transfer is
            // stopped.
            task.setOnComplete(closeConnection(conn));

            final byte[] b = new byte[256 * 4];
            int read;
            int contentLength = conn.getContentLength();
            int lastBytesRead = 0;
            while ((read = data.read(b)) >= 0) {
                if (task.isDone()) {
                    return;
                }

                out.write(b, 0, read);
                // The decompressor can return output without pulling new raw bytes, so progress is
                // reported only when the raw count changed, for example after moving from 1024 to
                // 2048 of 3000 bytes.
                if (lastBytesRead != progressStream.getBytesRead()) {
                    task.updateProgress(progressStream.getBytesRead(), contentLength, 25);
                    lastBytesRead = progressStream.getBytesRead();
                }
            }

            if (task.isDone()) {
                return;
            }

            task.addProgress(25);
            LogUtils.logValue("S3: Download is complete", true);
            out.close();

            if (task.isDone()) {
                return;
            }

            task.addProgress(5);

            // In verbose mode the whole decompressed content is written to the log as text.
            if (LogUtils.isVerbose()) {
                LogUtils.logRecord("Watchlists download file contents \n");
                LogUtils.logRecord(out.toString());
            }

            // The task receives the decompressed bytes, not the raw bytes as sent over the
            // network.
            task.onBytes(out.toByteArray());
        } catch (Exception e) {
            if (task.isDone()) {
                LogUtils.logVerbose("S3: file download has been canceled");
            } else {
                LogUtils.logError("S3: Error, could not download", e);
                task.fail(e.getMessage());
            }
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Follows the same flow with a fixed bucket; the signed text has empty checksum and
     * content-type lines, and the object path is built inline rather than through a holder.
     */
    @Override
    public void delete(final String filenameBase64Encoded, final UploadTask task) {
        try {
            task.addProgress(10);

            final String requestString = "DELETE\n\n\n" +
                    600 + "\n" +
                    "/cl.ibllc" + "/" + objectPrefix + "." + filenameBase64Encoded;

            if (task.isDone()) {
                return;
            }

            TradingControl.getInstance().requestSignature(wrapInBlockList(new SignItem(requestString, secure)),
                    new SignCallback() {
                        @Override
                        public void onResponses(ObjectVector list) {
                            dispatchDelete(list, task, filenameBase64Encoded);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            task.fail(errorMsg);
                        }
                    });

            task.addProgress(15);
        } catch (Exception e) {
            LogUtils.logException(e);
            task.fail(e.getMessage());
        }
    }

    private void dispatchDelete(final ObjectVector list, final UploadTask task, final String filenameBase64Encoded) {
        CloudWorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                performDelete(list, task, filenameBase64Encoded);
            }
        });
    }

    private void performDelete(final ObjectVector list, final UploadTask task, final String filenameBase64Encoded) {
        if (task.isDone()) {
            return;
        }

        final SignResponse response = extractSignedBlock(list, task);
        if (response == null) {
            return;
        }
        StreamConnection conn = null;
        try {
            final String filePath = "/" + objectPrefix + "." + filenameBase64Encoded;
            // null adds no extra query, the same as the four-argument overload.
            final String url = buildSignedUrl(filePath, response.getDigest(), "/cl.ibllc", response.getExpirationTime(), null);
            LogUtils.logValue("S3: Opening URL connection to delete " + (getEnabled() ? url : "user file"), true);

            int responseCode = -1;
            for (int tries = 0; responseCode < 0 && tries < 3; tries++) {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (IOException ignored) {
                        // ignore
                    } finally {
                        conn = null;
                    }
                }

                if (task.isDone()) {
                    return;
                }

                // The DELETE request sends no extra headers, in line with the empty checksum and
                // content-type lines that were signed.
                conn = StreamConnection.open(url, "DELETE", null);
                responseCode = conn.getType();
            }

            task.addProgress(30);
            LogUtils.logValue("S3: Response code during delete = " + responseCode, true);

            if (task.isDone()) {
                return;
            }

            // Only 204 counts as success for a delete, so any other code, 200 included, fails the
            // task.
            if (responseCode != 204) {
                LogUtils.logFailure("S3: Failed, response code was " + responseCode);
                task.fail("Unexpected response code: " + responseCode);
                return;
            }

            task.addProgress(25);

            if (task.isDone()) {
                return;
            }

            task.addProgress(5);
            task.execute();
        } catch (Exception e) {
            if (task.isDone()) {
                LogUtils.logVerbose("S3: delete file has been cancelled");
            } else {
                LogUtils.logError("S3: Error, can not delete file", e);
                task.fail(e.getMessage());
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Wraps a single SignItem in a one-element ObjectVector, the shape that requestSignature
     * accepts here.
     */
    private ObjectVector wrapInBlockList(SignItem item) {
        ObjectVector list = new ObjectVector(1);
        list.add(item);
        return list;
    }

    /**
     * Adds the signing step's 15 progress before validating, so it counts even when the response
     * is then rejected. The task fails and null is returned unless there is exactly one response
     * and its error is empty.
     */
    private SignResponse extractSignedBlock(ObjectVector list, TransferProgress transfer) {
        transfer.addProgress(15);

        if (list.size() != 1) {
            transfer.fail("Unexpected size of block responses: " + list.size());
            return null;
        }

        // The element is assumed to be a SignResponse; any other type throws ClassCastException,
        // which the perform methods do not catch here.
        final SignResponse response = (SignResponse) list.get(0);
        if (LogUtils.isNotEmpty(response.getError())) {
            transfer.fail("Sign response error: " + response.getError());
            return null;
        }

        return response;
    }

    private String buildSignedUrl(String path, String signature, String defaultBucket, long expirationTime) {
        return buildSignedUrl(path, signature, defaultBucket, expirationTime, null);
    }

    private String buildSignedUrl(String path, String signature, String defaultBucket,
                                  long expirationTime, String extraQuery) {
        final StringBuilder builder = new StringBuilder(baseUrl).append(defaultBucket).append(path);
        builder.append("?Signature=").append(signature);
        builder.append("&Expires=").append(expirationTime);
        builder.append("&AWSAccessKeyId=").append(accessKeyId);
        if (LogUtils.isNotEmpty(extraQuery)) {
            builder.append("&").append(extraQuery);
        }
        return builder.toString();
    }

    /**
     * The endpoint literal differs from the bucket literal that getDefaultBucket, performUpload
     * and performDelete use.
     */
    @Override
    public String getEndpoint() {
        return "/sd.ibllc";
    }

    /**
     * The same literal is hardcoded in buildPutRequest, performUpload, delete and performDelete,
     * so changing one place here leaves the others unchanged.
     */
    @Override
    public String getDefaultBucket() {
        return "/cl.ibllc";
    }

    /**
     * Counts the bytes actually returned by the wrapped stream so download progress can be
     * measured under the decompressor. All other methods pass straight through.
     */
    private static class ProgressInputStream extends InputStream {

        private InputStream wrapped;
        /**
         * Only read() calls add to this count; skip() and mark/reset leave it unchanged, and it is
         * an int.
         */
        private int bytesRead;

        ProgressInputStream(InputStream wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public int read() throws IOException {
            int c = wrapped.read();
            // End of stream (-1) is not counted.
            if (c >= 0) {
                bytesRead++;
                onProgress();
            }
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int c = wrapped.read(b, off, len);
            // Results of 0 and -1 leave the count and the hook untouched.
            if (c > 0) {
                bytesRead += c;
                onProgress();
            }
            return c;
        }

        @Override
        public int read(byte[] b) throws IOException {
            // Delegates to the three-argument read so every read is counted exactly once.
            return read(b, 0, b.length);
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
        }

        @Override
        public int available() throws IOException {
            return wrapped.available();
        }

        @Override
        public boolean markSupported() {
            return wrapped.markSupported();
        }

        @Override
        public synchronized void reset() throws IOException {
            wrapped.reset();
        }

        @Override
        public synchronized void mark(int readlimit) {
            wrapped.mark(readlimit);
        }

        @Override
        public long skip(long nbytes) throws IOException {
            return wrapped.skip(nbytes);
        }

        public int getBytesRead() {
            return bytesRead;
        }

        /**
         * Empty hook called after every counted read; subclasses can override it.
         */
        protected void onProgress() {
        }
    }

    /**
     * Carries the object path and the signed-request text from request building to the
     * worker-thread method.
     */
    private static class GetDataHolder {
        private String requestString;
        private String filePath;

        String getFilePath() {
            return filePath;
        }

        String getRequestString() {
            return requestString;
        }

        void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        void setRequestString(String requestString) {
            this.requestString = requestString;
        }

        @Override
        public String toString() {
            return "GetDataHolder{requestString='" + requestString + "', filePath='" + filePath + '\'' + '}';
        }
    }

    /**
     * Adds the compressed body and its checksum for uploads. toString prints the body's length
     * rather than its bytes.
     */
    private static class PutDataHolder extends GetDataHolder {

        private byte[] contentBytes;
        private String contentMd5;

        byte[] getContentBytes() {
            return contentBytes;
        }

        String getContentMd5() {
            return contentMd5;
        }

        void setContentBytes(byte[] contentBytes) {
            this.contentBytes = contentBytes;
        }

        void setContentMd5(String contentMd5) {
            this.contentMd5 = contentMd5;
        }

        @Override
        public String toString() {
            return "PutDataHolder{contentToUpload.len='" + contentBytes.length + "', " +
                    "md5base64='" + contentMd5 + '\'' + '}';
        }
    }
}
