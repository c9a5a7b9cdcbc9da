package com.prinenex.xgate.server;

import java.net.Socket;
import java.util.Properties;

/**
 * A handler for one accepted connection. SocketServer makes one per connection, gives it the
 * settings and the socket, and then runs it.
 */
public interface Acceptor extends Runnable {
    public void setSettings(Properties settings);

    public Properties getSettings();

    public void setSocket(Socket socket);

    public Socket getSocket();
}
