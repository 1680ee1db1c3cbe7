/*
 * Gives a SocketFactory whose sockets all come from a freshly opened SocketChannel. Each
 * connecting overload turns its host or address and port into socket addresses and funnels into
 * connect. connect binds the local side only when one is given, then connects with no timeout of
 * its own.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.client;

import javax.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A socket factory whose sockets come from {@link SocketChannel}, so that a thread blocked on
 * one can be interrupted.
 */
public class SocketChannelSocketFactory
        extends SocketFactory
{
    @Override
    public Socket createSocket()
            throws IOException
    {
        // The socket is returned unconnected, and the caller binds or connects it.
        return SocketChannel.open().socket();
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException
    {
        return connect(null, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        return connect(new InetSocketAddress(localAddress, localPort), new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port)
            throws IOException
    {
        return connect(null, new InetSocketAddress(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        return connect(new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
    }

    /**
     * Binding must come before connect; a null local address leaves the local address and port to
     * the system.
     */
    private Socket connect(SocketAddress localAddress, SocketAddress remoteAddress)
            throws IOException
    {
        Socket socket = createSocket();
        if (localAddress != null) {
            socket.bind(localAddress);
        }
        socket.connect(remoteAddress);
        return socket;
    }
}
