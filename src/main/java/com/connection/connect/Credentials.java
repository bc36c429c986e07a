package com.connection.connect;

/**
 * The login data of a user; LoginSettings gives its user name and password.
 */
public interface Credentials {
}
