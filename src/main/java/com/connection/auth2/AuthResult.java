package com.connection.auth2;

/**
 * The outcome of one auth step: whether it passed, the server's code and its message.
 */
public class AuthResult {
    private final boolean success;
    private final int code;
    private final String message;

    public AuthResult(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return "AuthResult[" + (success ? "ok" : "failed") + ", code=" + code + ", message=" + message + "]";
    }
}
