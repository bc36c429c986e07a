/*
 * Collects raw incoming bytes in an array that grows on demand. A reader can find FIX field
 * separators in it and drop bytes from the front once a message is handled. append wakes threads
 * blocked in awaitData, while endOfInput and closed are plain flags for the owner.
 */
package com.connection.connect;

/**
 * Growable byte buffer that collects incoming data and notifies waiting readers when data is appended.
 */
public class MessageBuffer {
    private byte[] data;
    private int size = 0;
    private boolean endOfInput;
    private boolean closed;
    private final boolean compressed;

    public MessageBuffer() {
        // Starts with 256 bytes; append and appendByte enlarge the array as needed.
        this.data = new byte[0x100];
        this.compressed = false;
    }

    public MessageBuffer(byte[] data, int size, boolean compressed) {
        // Wraps the given array without copying, and the first size bytes are taken as valid.
        this.data  = data;
        this.size  = size;
        this.compressed = compressed;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize()  {
        return size;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isEndOfInput() {
        return endOfInput;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setEndOfInput(boolean endOfInput) {
        this.endOfInput = endOfInput;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public MessageBuffer(byte[] data, int size) {
        this(data, size, false);
    }


    public synchronized void append(byte[] data, int size) {
        int requiredSize = this.size + size;
        if (requiredSize > this.data.length) {
            grow(requiredSize);
        }
        System.arraycopy(data, 0, this.data, this.size, size);
        this.size = requiredSize;
        notifyAll();
    }

    public synchronized void appendByte(byte[] data) {
        int requiredSize = this.size + 1;
        if (requiredSize > this.data.length) {
            grow(requiredSize);
        }
        System.arraycopy(data, 0, this.data, this.size, 1);
        this.size = requiredSize;
    }

    private void grow(int minSize) {
        // Capacity becomes 1.2 times the required size: with 256 bytes and 250 used, appending 10
        // needs 260 and grows the array to 312.
        int newSize = (int) (minSize * 1.2);
        byte[] newData = new byte[newSize];
        System.arraycopy(data, 0, newData, 0, data.length);
        data = newData;
    }


    /**
     * The caller must hold this buffer's monitor, or wait throws IllegalMonitorStateException. An
     * interrupt restores the interrupt flag and returns false.
     */
    public boolean awaitData() {
        boolean ok;
        try {
            this.wait();
            ok = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ok = false;
        }
        return ok;
    }

    public void reset() {
        size = 0;
    }

    public void clear() {
        reset();
    }

    public int endOfSecondField() {
        return endOfNthSeparator(2);
    }

    /**
     * Returns the index just past the nth SOH byte, or 0 if fewer than n occur. For 8=A SOH 9=5
     * SOH with n of 2, it returns 8.
     */
    public int endOfNthSeparator(int n) {
        int  endOfField=0;
        int delimiters=0;
        for (int i = 0; i < size; i++) {
            if( data[i]== '\001'){
                delimiters++;
                if(delimiters==n) {
                    endOfField = i + 1;
                    break;
                }
            }
        }
        return endOfField;
    }

    /**
     * Shifts the bytes after the first fullMsgLen to the front. The count must not exceed size,
     * and zero leaves the buffer untouched.
     */
    public void consume(int fullMsgLen) {

        if(fullMsgLen != 0){
            System.arraycopy(data,fullMsgLen,data,0,size-fullMsgLen);
            size -=fullMsgLen;
        }


    }


}
