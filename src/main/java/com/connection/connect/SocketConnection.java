/*
 * Wraps a Socket set by subclasses and exposes its streams, remote address and name. close
 * releases the socket and clears the field.
 */
package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class SocketConnection implements ConnectionWrapper {
  private final ConnectionParams params;
  private Socket socket;

  protected void setSocket(Socket socket) {
    this.socket = socket;
  }

  protected Socket getSocket() {
    return socket;
  }

  public ConnectionParams getParams() {
    return params;
  }

  public SocketConnection(ConnectionParams params) {
    this.params = params;
  }


  @Override
  public InputStream getInputStream() throws IOException {
    // Returns null when no socket is set; getOutputStream, by contrast, requires a socket to be
    // set.
    return socket!= null ? socket.getInputStream() : null;
  }



  @Override
  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  @Override
  public String getHostAddress() {
    return (socket!= null) ? socket.getInetAddress().getHostAddress() : null;
  }



  @Override
  public String getHostName() {           //remote
    String hostName = null;
    if(socket!= null) {
      // When the configured host is this literal address, that address is returned as is rather
      // than resolved through the socket.
      if (params.getHost().equals("10.0.2.2")){
        hostName ="10.0.2.2";
      } else
        hostName = socket.getInetAddress().getHostName();
    }
    return hostName;
  }



  @Override
  public void close() throws IOException {
    if(socket!= null){
      socket.close();
      // Clearing the field makes a second close do nothing.
      socket = null;
    }
  }




}
