package com.raltara.service;

/**
 * Settings the push service is started with; none given means the service is stopped.
 */
public final class PushServiceConfig {
}
