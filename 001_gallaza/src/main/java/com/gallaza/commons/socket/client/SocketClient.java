/*
 * Request/response client over MINA that keeps one pooled instance per host:port, each with its
 * own connector, filter chain and handler. connect creates or reuses the pooled client and opens
 * it on demand. send assigns a rolling sequence number, writes the Request, then polls the
 * handler's result map until a Response with the same sn arrives or the timeout passes. Server
 * pushes are routed through callbacks registered with addCallback, and a JVM shutdown hook closes
 * every pooled connection and disposes its connector.
 */
package com.gallaza.commons.socket.client;

import com.gallaza.commons.socket.Request;
import com.gallaza.commons.socket.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SocketClient {

    public static final int RING_SIZE = 8000;

    private AtomicInteger sequence = new AtomicInteger();

    private String host = "localhost";

    private int port = 10101;

    private IoSession      session;
    private SocketHandler  handler;
    private NioSocketConnector connector;

    /**
     * Guarded by synchronizing on the map itself. Entries are never removed, so a closed client
     * stays pooled and the next connect reopens it.
     */
    private static Map<String, SocketClient> pool = new HashMap<String, SocketClient>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                for (SocketClient c : pool.values()) {
                    if (c != null && c.isOpen()) {
                        c.close();
                    }
                    c.connector.dispose();
                }
            }
        });
    }

    public static SocketClient connect(String host, int port) {
        // String.valueOf keeps a null host from failing here; it becomes the key null:port.
        String key = new StringBuilder(String.valueOf(host)).append(":").append(port).toString();
        SocketClient c;
        synchronized (pool) {
            c = pool.get(key);
            if (c == null) {
                c = new SocketClient(host, port);
                pool.put(key, c);
            }
        }
        // Double-checked under the client's monitor so concurrent callers open the connection only
        // once. If open fails, null is returned and the unopened client stays pooled.
        if (!c.isOpen()) {
            synchronized (c) {
                if (!c.isOpen() && !c.open()) {
                    return null;
                }
            }
        }
        return c;
    }

    public static void close(String host, int port) {
        String key = new StringBuilder(String.valueOf(host)).append(":").append(port).toString();
        SocketClient c;
        synchronized (pool) {
            c = pool.get(key);
        }
        if (c != null && c.isOpen()) {
            synchronized (c) {
                if (c.isOpen()) {
                    c.close();
                }
            }
        }
    }

    private SocketClient(String host, int port) {
        this.handler = SocketHandler.singletone();
        this.host = host;
        this.port = port;

        connector = new NioSocketConnector();
        connector.getSessionConfig().setReadBufferSize(10240);
        connector.getSessionConfig().setSendBufferSize(10240);
        connector.getFilterChain().addLast("mdc", new MdcInjectionFilter());
        // The codec comes after the MDC filter, so the handler receives decoded Response objects
        // and the encoder receives Requests.
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ClientCodecFactory()));
        connector.setHandler(handler);
    }

    /**
     * 获取主机地址
     */
    public String getHost() {
        return host;
    }

    /**
     * 获取服务端口
     */
    public int getPort() {
        return port;
    }

    /**
     * 是否已连接上
     */
    public boolean isOpen() {
        if (session != null && session.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * 开启连接
     */
    public boolean open() {
        if (session != null && session.isConnected()) {
            // open refuses a live session, so callers such as connect check isOpen first.
            throw new IllegalStateException("Already connected. Disconnect first.");
        }

        try {
            SocketAddress  address = new InetSocketAddress(host, port);
            ConnectFuture future = connector.connect(address);
            // Blocks until the connect attempt completes, ignoring interrupts. A failed attempt or
            // any exception gives false.
            future.awaitUninterruptibly();
            if (!future.isConnected()) {
                return false;
            }
            session = future.getSession();
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * 关闭连接
     */
    public void close() {
        if (session == null || !session.isConnected()) {
            return;
        }
        // close(false) lets queued writes flush before the session closes. The loop then polls
        // every 100 ms until it is closed, swallowing interrupts.
        CloseFuture close = session.close(false);
        while (!close.isClosed()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Yields 1..RING_SIZE: once 8000 has been issued the counter is reset to 0, so the next number
     * is 1. SocketHandler stores only replies with a positive sn.
     */
    private synchronized int getNextSn() {
        if (sequence.get() >= RING_SIZE) {
            sequence.set(0);
        }
        return sequence.incrementAndGet();
    }

    /**
     * Requires an opened session. A negative sn is replaced by the next sequence number and other
     * values are kept as given. Returns null only for a null request.
     */
    public Response send(final Request req, final long timeoutMillis) throws IOException {
        if (req != null) {
            if (req.getSn() < 0) {
                req.setSn(getNextSn());
            }
            int sn = req.getSn();

            if (!session.isConnected()) {
                throw new IOException(new StringBuilder("链接已关闭, [").append(session.getRemoteAddress()).append("]").toString());
            }

            WriteFuture future = session.write(req);

            // The write wait and the reply wait each use timeoutMillis, so a call can take up to
            // about twice the timeout.
            future.awaitUninterruptibly(timeoutMillis);
            if (future.getException() != null) {
                throw new IOException(future.getException());
            }
            // Polls about once per millisecond. With timeoutMillis 3 it checks at i = 0, 1, 2 and
            // 3 and throws after the fourth miss; with 0 it checks once and throws.
            long i = 0;
            while (i <= timeoutMillis) {
                // getResult removes the entry, so each reply is handed out once.
                Response resp = handler.getResult(sn);
                if (resp != null) {
                    return resp;
                }
                if (i == timeoutMillis) {
                    throw new IOException(new StringBuilder("获取返回信息超时, [").append(timeoutMillis).append("]").toString());
                }
                synchronized (handler) {
                    try {
                        handler.wait(1);
                    } catch (Exception ex) {
                    }
                    i++;
                }
            }
        }
        return null;
    }

    /**
     * Registers in the static callback map that every SocketHandler shares, so the callback
     * applies to all clients.
     */
    public static void addCallback(int dest, int cmd, MessageCallback callback) {
        SocketHandler.singletone().addCallback(dest, cmd, callback);
    }

}
