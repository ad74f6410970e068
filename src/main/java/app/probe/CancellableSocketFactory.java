/*
 * Wraps an SSLSocketFactory so that every socket it creates can be closed at once. Each
 * createSocket overload delegates, then passes the new socket to track. track records the socket
 * in openSockets or, after cancelAll has run, closes it and throws. cancelAll sets the flag,
 * empties the list and closes each recorded socket. Because the flag is never reset, the factory
 * refuses every later socket.
 */
package app.probe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocketFactory;

public final class CancellableSocketFactory extends SSLSocketFactory {
  public final SSLSocketFactory delegate;
  public final ArrayList openSockets = new ArrayList();
  /**
   * Read and written only inside synchronized (this), which keeps the flag and the list consistent
   * with each other.
   */
  public boolean cancelled;

  public CancellableSocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  public final void cancelAll() {
    ArrayList snapshot;
    synchronized (this) {
      cancelled = true;
      // Copying and clearing under the lock means each socket is closed by one path only: either
      // it is in this snapshot, or track sees cancelled and closes it itself.
      snapshot = new ArrayList(openSockets);
      openSockets.clear();
    }
    // Closing happens outside the lock so a slow close does not block track, and each close
    // failure is ignored so the remaining sockets still close.
    for (Object socket : snapshot) {
      try {
        ((Socket) socket).close();
      } catch (IOException ignored) {
      }
    }
  }

  // Registers a new socket, or closes it and fails if the factory was already cancelled.
  public final void track(Socket socket) throws IOException {
    synchronized (this) {
      if (!cancelled) {
        openSockets.add(socket);
        return;
      }
    }
    try {
      socket.close();
    } catch (IOException ignored) { }
    throw new IOException("Probe TLS cancelled");
  }

  @Override public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException {
    // If track throws, the caller gets no socket, because track has already closed it.
    Socket socket = delegate.createSocket(s, host, port, autoClose);
    track(socket);
    return socket;
  }

  @Override public Socket createSocket(String host, int port) throws IOException {
    Socket socket = delegate.createSocket(host, port);
    track(socket);
    return socket;
  }

  @Override public Socket createSocket(String host, int port, InetAddress localAddress,
      int localPort) throws IOException {
    Socket socket = delegate.createSocket(host, port, localAddress, localPort);
    track(socket);
    return socket;
  }

  @Override public Socket createSocket(InetAddress address, int port) throws IOException {
    Socket socket = delegate.createSocket(address, port);
    track(socket);
    return socket;
  }

  @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
      int localPort) throws IOException {
    Socket socket = delegate.createSocket(address, port, localAddress, localPort);
    track(socket);
    return socket;
  }

  @Override public Socket createSocket() throws IOException {
    Socket socket = delegate.createSocket();
    track(socket);
    return socket;
  }
}
