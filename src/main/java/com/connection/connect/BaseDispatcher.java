package com.connection.connect;

import com.connection.auth2.MobileAuthParams;
import com.connection.fix.FixField;
import com.connection.fix.FixUtils;
import com.connection.message.KeyExchangeHeader;
import com.connection.message.MessageParser;
import com.connection.message.SecureSessionHandler;
import com.connection.message.SessionCallback;
import com.connection.thread.ThreadWithCallback;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.ByteSource;
import com.connection.util.DebugLog;
import com.connection.util.DecompressingMessage;
import com.connection.util.FieldTokenizer;
import com.connection.util.StatusCodeWithFlag;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseDispatcher extends ThreadWithCallback implements SessionCallback {
    private volatile boolean stopped;
    protected final AtomicBoolean secureMode = new AtomicBoolean(false); // secure connections start in secure mode

    private ConnectionListener listener;
    // incoming data is assembled here
    private final MessageBuffer inBuffer = new MessageBuffer();
    private final MessageBuffer sharedBuffer;
    private final MessageParser frameCodec = new MessageParser();
    private final SecureSessionHandler cryptoHandler;// only used in secure connections

    public static final DebugLog decryptTimer = new DebugLog("BaseDispatcher - decrypt: ", false);

    public BaseDispatcher(String threadID, MessageBuffer b, ConnectionParams cp, String secureData) {
        super(threadID);
        sharedBuffer = b;
        cryptoHandler = cp.isSecureConnect() ?
                new SecureSessionHandler(this, secureData, cp)
                :
                null;
        secureMode.set(cryptoHandler != null);
    }

    protected MessageBuffer getSharedBuffer() {
        return sharedBuffer;
    }

    protected MessageBuffer getInBuffer() {
        return inBuffer;
    }

    protected boolean isStopped() {
        return stopped;
    }

    //---------------------------------------------------------- Communication --

    public void launch() {
        if (AppLog.isDebugEnabled()) {
            AppLog.info("Start " + getName());
        }
        this.start();
    }

    public void shutdown() {
        synchronized (sharedBuffer) {
            stopped = true;
            sharedBuffer.notifyAll();
        }
    }

    /**
     * @return number of messages processed
     */
    protected int drainInput() {
        int msgsProcessed = 0;
        while (isAlive() && isRunning() && processFrame(inBuffer) ){
            msgsProcessed++;
            Thread.yield();
        }
        return msgsProcessed;
    }

    /**
     * Takes over the listener and the not yet processed input of the dispatcher this one replaces.
     */
    public void inheritFrom(BaseDispatcher previous) {
        this.listener = previous.listener;
        MessageBuffer pending = previous.inBuffer;
        synchronized (pending) {
            if (pending.getSize() > 0) {
                inBuffer.append(pending.getData(), pending.getSize());
            }
        }
    }

    public KeyExchangeHeader openSecureSession() {
        secureMode.set(true);
        return new KeyExchangeHeader(cryptoHandler.getEncryptor());
    }


    protected SecureSessionHandler getCryptoHandler() {
        return cryptoHandler;
    }

//------------------------------------------------------------- Processing --

    protected boolean decryptFrame(MessageBuffer currentBuffer) {
        // read prefix to know exact length of message
        boolean doneOk = true;
        if (currentBuffer.getSize() >= 8) {
            final byte[] data = currentBuffer.getData();
            final int fullMsgLen = frameCodec.parseLength(data);
            if (currentBuffer.getSize() >= fullMsgLen) {
                frameCodec.parseMessage(data, fullMsgLen, true, getCryptoHandler());
                currentBuffer.consume(fullMsgLen);
            } else {
                doneOk = false;
            }
        } else {
            doneOk = false;
        }
        return doneOk;
    }

    protected void processAuthMsg(byte[] msg, int startIndex, int msgSize) {
        byte[] r = new byte[msgSize];
        System.arraycopy(msg, startIndex, r, 0, msgSize);
        String asString = new String(r);
        int end = asString.indexOf(FixUtils.SOH);
        String fixMsgType = asString.substring(0, end);
        FieldTokenizer tokenizer = new FieldTokenizer(fixMsgType, "=");
        String fixTag = (tokenizer.hasMoreTokens()) ? tokenizer.nextToken() : null;
        final String msgType = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
        if (BaseUtils.equalsOrBothEmpty(msgType, "X")) {
            byte[] xxx = new byte[msgSize];
            System.arraycopy(msg, startIndex + 5, xxx, 0, msgSize - 5);
            handlePlainBytes(xxx, MobileAuthParams.TokenEncoding.PLAIN_BYTES);
        } else {
            AppLog.error(String.format("Dispatcher.processAuthMsg failed to parse message with type = \"%s\" body:%s", msgType, asString));
        }
    }


    /**
     * Processes one frame from the buffer; returns false when no complete frame could be handled.
     */
    protected boolean processFrame(MessageBuffer inBuffer) {
        boolean frameOK;
        if (secureMode.get()) {
            frameOK = decryptFrame(inBuffer);
        } else {
            final byte[] data = inBuffer.getData();
            final int bufferSize = inBuffer.getSize();
            int fixStartIndex = inBuffer.endOfSecondField();
            if (fixStartIndex == 0) {
                frameOK = false;
            } else {
                String asString = new String(data, 0, fixStartIndex);
                boolean skipIt = (asString.indexOf(secureOnTag) >= 0 || asString.indexOf(secureOffTag) >= 0);
                if (skipIt) {
                    fixStartIndex = inBuffer.endOfNthSeparator(3);    // header also carries the secure-mode tag
                    if (fixStartIndex <= 0) {
                        return false;
                    }
                    asString = new String(data, 0, fixStartIndex);
                }
                boolean isFixMsg = (asString.indexOf("8=") != -1
                        && asString.indexOf("9=") != -1) || skipIt;
                if (isFixMsg) {
                    FieldTokenizer tokenizer = new FieldTokenizer(asString, "\u0001");
                    FixField ff = new FixField(tokenizer.nextToken());
                    FixField fixLength = new FixField(tokenizer.nextToken()); // "9=xxx"
                    FixField msgTypePrefix = tokenizer.hasMoreTokens() ? new FixField(tokenizer.nextToken()) : fixLength;
                    int msgSize = msgTypePrefix.getIntValue();  // extract fix length
                    if (msgSize < 0 || msgSize > Integer.MAX_VALUE - fixStartIndex - 7) {
                        AppLog.error(String.format("Invalid FIX length %d in header: '%s' dropping connection", msgSize, asString));
                        onDisconnect("invalid FIX length");
                        return false;
                    }
                    int fullMsgLen = fixStartIndex + msgSize; // total FIX message length with length prefix bytes
                    if (bufferSize < fullMsgLen) {
                        return false;   // full message is not yet in buffer
                    }
                    String ff_value = BaseUtils.nullToEmpty(ff.getValue());
                    if ("FIXCOMP".equals(ff_value)) {
                        if (!processCompressedMsg(data, fixStartIndex, inBuffer.isCompressed())) {
                            return false;
                        }
                        inBuffer.consume(fullMsgLen);
                    } else if ("O".equals(ff_value)) {
                        try {
                            handleBytes(data, fixStartIndex, msgSize);
                        } catch (Exception e) {
                            AppLog.logError("Error processing out-of-band msg", e);
                        }
                        inBuffer.consume(fullMsgLen);
                    } else if ("1".equals(ff_value)) {
                        if (bufferSize < fullMsgLen) {
                            if (AppLog.isDebugEnabled()) {
                                AppLog.info("Need more data for auth msg");
                            }
                            return false;
                        } else {
                            try {
                                processAuthMsg(data, fixStartIndex, msgSize);
                                inBuffer.consume(fullMsgLen);
                            } catch (Throwable t) {
                                onDisconnect("auth error");
                                AppLog.error("Error processing auth msg: " + AppLog.describe(t));
                            }
                        }
                    } else if ("FIX.4.1".equals(ff_value)) {
                        int fixMsgTermSize = 7;// "10=069"+SOH
                        fullMsgLen += fixMsgTermSize;
                        if (bufferSize < fullMsgLen) {
                            return false;   // full message is not yet in buffer
                        }
                        String body = null;
                        int endMsgIdx = fullMsgLen - 1;
                        try {
                            if (data[endMsgIdx] != '\001') {
                                AppLog.error("Error: last character of fix msg must be separator");
                            }
                            body = new String(data, fixStartIndex, fullMsgLen - fixStartIndex - fixMsgTermSize);
                            handleText(body, inBuffer.isCompressed());
                        } catch (Exception e) {
                            AppLog.logError("Error processing FIX msg :" + AppLog.describe(e) + " : '" + body + "'", e);
                        } catch (Throwable t) {
                            AppLog.logError("----- Unhandled error during processing FIX msg: " + AppLog.describe(t) + " : '" + body + "'", t);
                        }
                        inBuffer.consume(fullMsgLen);
                    } else {
                        AppLog.error("Error: unknown fix type " + ff_value);
                        int firstSOH = asString.indexOf(1);
                        inBuffer.consume(firstSOH + 1);
                    }
                    frameOK = true;
                } else {
                    AppLog.error(String.format("NOT a FIX header: '%s' dropping connection", asString));
                    onDisconnect("invalid FIX header");
                    frameOK = false;
                }
            }
        }
        return frameOK;
    }


    private static final String secureOnTag = FixUtils.SOH_STRING + "8098=1" + FixUtils.SOH_STRING;
    private static final String secureOffTag = FixUtils.SOH_STRING + "8098=0" + FixUtils.SOH_STRING;

    protected boolean processSecureMsg(String rawData, String checkLength) {
        boolean done = false;
        if (BaseUtils.isNotEmpty(rawData) && BaseUtils.isNotEmpty(checkLength)) {
            if (BaseUtils.equalsOrBothEmpty("" + rawData.length(), checkLength)) {
                done = true;

                MessageBuffer msgBuffer = null;
                byte[] bytes = null;
                try {
                    if (decryptTimer.enabled) {decryptTimer.markStart();}
                    bytes = getCryptoHandler().getCipherContext().decrypt(rawData);
                    if (decryptTimer.enabled) {decryptTimer.markEnd();}
                    if (decryptTimer.enabled) {
                        AppLog.logWithFlag(decryptTimer.getReport(), true);
                    }
                    msgBuffer = new MessageBuffer(bytes, bytes.length, true);
                } catch (Throwable t) {
                    AppLog.logError("BaseDispatcher.processFixMsg: failed to read encrypted data", t);
                    throw new SecurityException("Encryption failed");
                }
                if (msgBuffer != null) {
                    while (isAlive() && isRunning() && processFrame(msgBuffer) ) {
                    }
                } else {
                    done = false;
                }
            } else {
                AppLog.error(String.format("BaseDispatcher.processSecureMsg failed: Data length=\"%s\" doesn't match to check-length=\"%s\"", rawData.length(), checkLength));
            }
        }
        return done;
    }



    protected boolean processCompressedMsg(byte[] data, int fixStartIndex, boolean receivedCompressed) {
        boolean ok;
        try {
            int buffLen = data.length;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(buffLen);
            ByteSource bis = DecompressingMessage.create(data);
            bis.skip(fixStartIndex);
            int decompressedSize = bis.decompress(bos);
            byte[] decompressedData = bos.toByteArray();
            MessageBuffer decompressedBuffer = new MessageBuffer(decompressedData, decompressedSize, receivedCompressed);

            while (isAlive() && isRunning() &&  processFrame(decompressedBuffer) ) {
            }
            ok = true;
        } catch (Exception e) {
            AppLog.error("Error processing compressed msg: " + AppLog.describe(e));
            AppLog.error("Unable to recover the stream - disconnecting");
            onDisconnect("decompressing error");
            ok = false;
        }
        return ok;
    }

    public abstract void setPeer(BaseDispatcher peerDispatcher);

    public abstract void onEvent(StatusCodeWithFlag e);

    /**
     * Reports a failed login.
     */
    public void failLogin(StatusCodeWithFlag reason) {
        onEvent(reason);
    }

    /**
     * Drops the connection, giving the reason's text.
     */
    public void closeWithReason(StatusCodeWithFlag reason) {
        onDisconnect(reason.getMessage());
    }

    protected ConnectionListener getListener() {
        return listener;
    }

    protected abstract void handleText(String msg, boolean compressed);

    protected abstract void handleBytes(byte[] bytes, int startIndex, int msgSize);

    protected abstract void handlePlainBytes(byte[] bytes, MobileAuthParams.TokenEncoding plainBytes);

    protected abstract void onDisconnect(String reason);

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

}
