/*
 * Static access point to a single ConnectionContext; setContext must run before any other call, or
 * the forwarding methods throw NullPointerException.
 */
package com.connection.util;

public class ContextHolder {

    public static void setContext(ConnectionContext context){
        ContextHolder.context = context;
    }

    public static MessageCodec getCodec() {
        return context.getCodec();
    }

    public static void post(Runnable runnable) {
        context.post(runnable);
    }

    public static boolean isReady() {
        return context.isReady();
    }

    private static ConnectionContext context = null;
}
