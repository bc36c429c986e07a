/*
 * Identifies a remote endpoint by host name, raw address bytes and port. It provides value
 * equality and hashing over all three, plus a readable form for logs.
 */
package com.connection.connect;

import com.connection.util.BaseUtils;

import java.util.Arrays;

public class HostEndpoint {
  private final byte[] address;
  private final String hostName;
  private final int port;

  public byte[] getAddress() {
    return address;
  }

  public HostEndpoint(String hostName, byte[] address, int port) {
    // The array is stored as given, and getAddress returns that same array.
    this.address = address;
    this.hostName = hostName;
    this.port = port;
  }

  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + hashBytes(address);
    result = PRIME * result + ((hostName == null) ? 0 : hostName.hashCode());
    result = PRIME * result + port;
    return result;
  }

  /**
   * Uses the same scheme as Arrays.hashCode for a non-null array, and returns 0 for null.
   */
  private static int hashBytes(byte[] buff) {
    int result = 0;
    if (buff != null) {
      int hash = 1;
      for (int i = 0; i < buff.length; i++) {
        hash = hash * 31 + buff[i];
      }
      result = hash;
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal;
    if (this == obj) {
      equal = true;
    } else if (obj == null || getClass() != obj.getClass()) {
      equal = false;
    } else {
      final HostEndpoint other = (HostEndpoint) obj;
      if (!Arrays.equals(address, other.address)) {
        equal = false;
      } else {
        equal = port == other.port && BaseUtils.equalsOrBothEmpty(hostName, other.hostName);
      }
    }
    return equal;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(hostName);
    // The port is appended only when BaseUtils.isUnset reports it as set.
    if (!BaseUtils.isUnset(port)) {
      s.append(':').append(port);
    }
    if (address != null) {
      s.append('(');
      for (int i = 0; i < address.length; i++) {
        // Each byte is masked to 0..255, so a byte of -1 prints as 255; the bytes are
        // dot-separated inside parentheses.
        s.append(address[i] & 0xFF);
        if (i < address.length - 1) {
          s.append('.');
        }
      }

      s.append(')');
    }
    return s.toString();

  }
}
