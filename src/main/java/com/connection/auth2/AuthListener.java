package com.connection.auth2;

import com.connection.util.StatusCodeWithFlag;

/**
 * Receives the events of an auth run: start, messages, alerts with an error code, errors, progress
 * values, and success, cancel or completion.
 */
public interface AuthListener {
    public abstract void onStart();

    public abstract void onMessage(String message);

    public abstract void onAlert(AuthSession.ErrorCode errorCode);

    public abstract void onError(StatusCodeWithFlag errorThread);

    public abstract void onProgress(int progress);

    public abstract void onSuccess();

    public abstract void onCancel();

    public abstract void onComplete();
}
