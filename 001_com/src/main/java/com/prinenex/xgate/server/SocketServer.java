package com.prinenex.xgate.server;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Listens on a port and hands each connection to a new acceptor of the given class, which runs
 * on a thread of its own. The port is 8080 unless given.
 */
public class SocketServer {
    public static void runServer(Class acceptorClass, String name, String[] args) {
        int port = 8080;
        try {
            if (args.length > 1) throw new IllegalArgumentException();
            if (args.length == 1) port = Integer.parseInt(args[0]);
        } catch (RuntimeException e) {
            System.out.println(usage(acceptorClass));
            return;
        }
        try {
            ServerSocket server = new ServerSocket(port);
            System.out.println(name + " server listening on port " + server.getLocalPort());
            Properties settings = new Properties();
            for (int n = 1; ; n++) {
                Socket socket = server.accept();
                Acceptor acceptor = (Acceptor) acceptorClass.newInstance();
                acceptor.setSettings(settings);
                acceptor.setSocket(socket);
                new Thread(acceptor, name + "_" + n).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The acceptor's own usageString, or a plain one if it has none. */
    static String usage(Class acceptorClass) {
        try {
            Field f = acceptorClass.getDeclaredField("usageString");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (Exception e) {
            return "\n    usage: " + acceptorClass.getName() + " [<port>]";
        }
    }
}
