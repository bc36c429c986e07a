package com.connection.auth2;

/**
 * A question the server asks during auth: its title, its text and whether the user may decline.
 */
public class AuthPrompt {
    private final String title;
    private final String text;
    private final boolean cancelable;

    public AuthPrompt(String title, String text, boolean cancelable) {
        this.title = title;
        this.text = text;
        this.cancelable = cancelable;
    }

    public String title() {
        return title;
    }

    public String text() {
        return text;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public String toString() {
        return "AuthPrompt[" + title + ": " + text + (cancelable ? ", cancelable" : "") + "]";
    }
}
