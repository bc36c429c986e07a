package com.connection.auth2;

/**
 * A change during a running auth that the user should see: a status text and how far the
 * second factor wait has gone (seconds left, or -1 when no wait runs).
 */
public class AuthUpdate {
    private final String status;
    private final int secondsLeft;

    public AuthUpdate(String status, int secondsLeft) {
        this.status = status;
        this.secondsLeft = secondsLeft;
    }

    public String status() {
        return status;
    }

    public int secondsLeft() {
        return secondsLeft;
    }

    public boolean isWaiting() {
        return secondsLeft >= 0;
    }

    @Override
    public String toString() {
        return "AuthUpdate[" + status + ", secondsLeft=" + secondsLeft + "]";
    }
}
