package com.connection.util;

public class StatusCodeWithFlag extends StatusCode {
    private final boolean flag;

    public StatusCodeWithFlag(String message) {
        this(100, message);
    }

    public StatusCodeWithFlag(int code, String message) {
        this(code, message, true);
    }

    public StatusCodeWithFlag(int code, String message, boolean flag1) {
        super(code, message);
        this.flag = flag1;
    }

    public boolean getFlag() {
        return this.flag;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The status is an error to show the user; the flag is off for statuses that only end the
     * connection quietly.
     */
    public boolean isError() {
        return flag;
    }

    public boolean isBadRequest() {
        return getCode() == 400;
    }
}
