/*
 * Immutable pair of a numeric code and a message; toString gives only the message.
 */
package com.connection.util;

public class StatusCode {
    private final int code;
    private final String message;

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public StatusCode(int code2, String message2) {
        this.code = code2;
        this.message = message2;
    }

    public String toString() {
        return this.message;
    }

    public int hashCode() {
        return (this.message == null ? 0 : this.message.hashCode()) ^ this.code;
    }

    public boolean equals(Object obj) {
        boolean z = false;
        // Equal only to an instance of the exact same class with the same code and messages that
        // are equal or both empty, so a subclass instance never equals a plain StatusCode.
        if (!(obj == null || getClass() != obj.getClass())) {
            StatusCode statusCode2 = (StatusCode) obj;
            if (this.code == statusCode2.code && BaseUtils.equalsOrBothEmpty(this.message, statusCode2.message)) {z = true;}
        }
        return z;
    }
}
