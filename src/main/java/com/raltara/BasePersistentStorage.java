package com.raltara;

/**
 * Where the push endpoint registration is sent: the registration URL and, when set, the server
 * name a TLS certificate of another host name is accepted for.
 */
public interface BasePersistentStorage {

	String getRegisterUrl();

	String getVerifyServer();
}
