package com.connection.util;

/**
 * A set of bit flags changed and read under one lock.
 */
public class SynchronizedFlags {
    private final Object lock = new Object();
    private long flags;

    protected Object getLock() {
        return lock;
    }

    public long getFlags() {
        synchronized (lock) {
            return flags;
        }
    }

    public void addFlags(long mask) {
        synchronized (lock) {
            flags |= mask;
        }
    }

    public void removeFlags(long mask) {
        synchronized (lock) {
            flags &= ~mask;
        }
    }

    /**
     * True when every bit of mask is set.
     */
    public boolean hasFlags(long mask) {
        synchronized (lock) {
            return (flags & mask) == mask;
        }
    }

    /**
     * Sets the bits of mask; returns false, changing nothing, when they were all set already.
     */
    public boolean tryAddFlags(long mask) {
        synchronized (lock) {
            if ((flags & mask) == mask) {
                return false;
            }
            flags |= mask;
            return true;
        }
    }

    /**
     * Clears the bits of mask; returns false when none of them was set.
     */
    public boolean tryRemoveFlags(long mask) {
        synchronized (lock) {
            if ((flags & mask) == 0) {
                return false;
            }
            flags &= ~mask;
            return true;
        }
    }
}
