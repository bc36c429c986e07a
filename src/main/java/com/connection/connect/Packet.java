package com.connection.connect;

/**
 * A message sent as ready-made bytes.
 */
public interface Packet extends Message2, Message2.BytesProvider {
}
