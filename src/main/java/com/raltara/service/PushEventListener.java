package com.raltara.service;

/**
 * Listener of the push service events, registered through PushServices.setListener.
 */
public interface PushEventListener {
}
