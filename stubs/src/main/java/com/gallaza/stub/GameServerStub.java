package com.gallaza.stub;

import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.model.UserInfo;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * A plain stand-in for the game server, which is a host that can't be had here. It keeps in memory
 * the players given on its command line, the gold credited to them and the orders it took, and
 * answers the charge server's commands from that state:
 *   HTTP GET /?cmd=...&... on port 10101, answered with the JSON of a Result;
 *   MINA frames on port 10102, answered with a Java-serialised Result (or its AMF3 map when asked in AMF3).
 * Start: java -jar stubs/target/game-server-stub.jar [--http=10101] [--socket=10102] 1001:alice 1002:bob ...
 * Tests: new GameServerStub("1001:alice").start(0, 0) binds free ports (getHttpPort(), getSocketPort()); getGold(userId); stop().
 */
public class GameServerStub {

    private final Map<Long, UserInfo> players = new LinkedHashMap<Long, UserInfo>();
    private final Map<Long, Long> gold = new HashMap<Long, Long>();
    private final Set<String> orders = new HashSet<String>();

    private HttpServer http;
    private NioSocketAcceptor acceptor;

    /** Players as "userId:userName"; the player id and name are the user's. */
    public GameServerStub(String... players) {
        for (String p : players) {
            String[] s = p.split(":", 2);
            long id = Long.parseLong(s[0]);
            this.players.put(id, new UserInfo(id, s[1], id, s[1]));
        }
    }

    public static void main(String[] args) throws IOException {
        int httpPort = 10101, socketPort = 10102;
        List<String> players = new ArrayList<String>();
        for (String a : args) {
            if (a.startsWith("--http=")) {
                httpPort = Integer.parseInt(a.substring(7));
            } else if (a.startsWith("--socket=")) {
                socketPort = Integer.parseInt(a.substring(9));
            } else {
                players.add(a);
            }
        }
        GameServerStub stub = new GameServerStub(players.toArray(new String[0]));
        stub.start(httpPort, socketPort);
        System.out.println("game server stand-in: http " + stub.getHttpPort() + ", socket " + stub.getSocketPort()
                + ", players " + players);
    }

    /** Binds both ports (0 picks a free one) and starts answering. */
    public void start(int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                int status = 200;
                String body;
                try {
                    body = new Gson().toJson(httpCommand(query(ex.getRequestURI().getRawQuery())));
                } catch (RuntimeException e) {
                    System.out.println("http bad request " + ex.getRequestURI() + ": " + e);
                    status = 400;
                    body = String.valueOf(e);
                }
                byte[] b = body.getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                ex.sendResponseHeaders(status, b.length);
                OutputStream out = ex.getResponseBody();
                out.write(b);
                out.close();
            }
        });
        http.start();
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FrameCodec()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                FrameCodec.Frame f = (FrameCodec.Frame) message;
                Map<?, ?> value = (Map<?, ?>) (f.objectType == 0 ? fromAmf(f.value) : fromJava(f.value));
                Result<?> r = socketCommand(f.module, f.cmd, value);
                byte[] b = f.objectType == 0 ? toAmf(r) : toJava(r);
                session.write(new FrameCodec.Frame(f.sn, f.module, f.cmd, f.objectType, b));
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                System.out.println("socket error: " + cause);
                session.closeNow();
            }
        });
        acceptor.bind(new InetSocketAddress(socketPort));
    }

    public void stop() {
        http.stop(0);
        acceptor.unbind();
        acceptor.dispose();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return acceptor.getLocalAddress().getPort();
    }

    synchronized Result<?> httpCommand(Map<String, String> p) {
        int cmd = Integer.parseInt(p.get("cmd"));
        Result<?> r;
        switch (cmd) {
        case 10001: {
            UserInfo u = players.get(Long.valueOf(p.get("userId")));
            r = u == null ? Result.ERROR(-8801) : credit(u, Long.parseLong(p.get("gold")), p.get("order"));
            break;
        }
        case 10002:
            r = players.containsKey(Long.valueOf(p.get("userId"))) ? Result.SUCCESS(0) : Result.ERROR(-8801);
            break;
        case 10003:
            r = userId(find(p.get("userName"), false));
            break;
        case 10005:
            r = info(players.get(Long.valueOf(p.get("userId"))), -8801);
            break;
        case 10006:
            r = info(find(p.get("userName"), false), -8801);
            break;
        case 10007:
            r = info(players.get(Long.valueOf(p.get("playerId"))), -8802);
            break;
        case 10008:
            r = info(find(p.get("playerName"), true), -8802);
            break;
        case 100: case 101: case 102: case 103:
            // the Tencent openid comes as the user name
            r = info(find(p.get("userName"), false), -8801);
            break;
        default:
            r = Result.ERROR(-1, "unknown cmd " + cmd);
        }
        System.out.println("http cmd " + cmd + " " + p + " -> " + r.getCode());
        return r;
    }

    synchronized Result<?> socketCommand(int module, int cmd, Map<?, ?> v) {
        Result<?> r = Result.ERROR(-1, "unknown command " + module + "/" + cmd);
        if (module == 104 && (cmd == 1 || cmd == 2)) {
            r = info(find(String.valueOf(v.get("userName")), false), -8801);
        } else if (module == 104 && cmd == 3) {
            r = Result.SUCCESS(players.size());
        } else if (module == 103 && cmd == 1) {
            r = userId(find(String.valueOf(v.get("userName")), false));
        } else if (module == 103 && cmd == 2) {
            UserInfo u = players.get(Long.valueOf(String.valueOf(v.get("userId"))));
            r = u == null ? Result.ERROR(-8801) : credit(u, Long.parseLong(String.valueOf(v.get("gold"))),
                    String.valueOf(v.get("order")));
        }
        System.out.println("socket " + module + "/" + cmd + " " + v + " -> " + r.getCode());
        return r;
    }

    private Result<?> credit(UserInfo u, long amount, String order) {
        if (!orders.add(order)) {
            return Result.ERROR(-8803);
        }
        gold.put(u.getUserId(), getGold(u.getUserId()) + amount);
        System.out.println("order " + order + ": user " + u.getUserId() + " has gold " + getGold(u.getUserId()));
        return Result.SUCCESS(u);
    }

    /** The gold credited to a user so far. */
    public synchronized long getGold(long userId) {
        Long g = gold.get(userId);
        return g == null ? 0 : g;
    }

    private UserInfo find(String name, boolean player) {
        for (UserInfo u : players.values()) {
            if ((player ? u.getPlayerName() : u.getUserName()).equals(name)) {
                return u;
            }
        }
        return null;
    }

    private static Result<?> info(UserInfo u, int unknown) {
        return u == null ? Result.ERROR(unknown) : Result.SUCCESS(u);
    }

    private static Result<?> userId(UserInfo u) {
        return u == null ? Result.<Long>ERROR(-8801) : Result.SUCCESS(u.getUserId());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] s = kv.split("=", 2);
                p.put(decode(s[0]), s.length > 1 ? decode(s[1]) : "");
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fromJava(byte[] b) throws Exception {
        return b.length == 0 ? new HashMap<String, Object>() : new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }

    private static byte[] toJava(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(o);
        out.close();
        return bos.toByteArray();
    }

    private static Object fromAmf(byte[] b) throws Exception {
        Amf3Input in = new Amf3Input(new SerializationContext());
        in.setInputStream(new ByteArrayInputStream(b));
        return b.length == 0 ? new HashMap<String, Object>() : in.readObject();
    }

    /** AMF3 writes only writable bean properties, so the Result and its UserInfo go as maps. */
    private static byte[] toAmf(Result<?> r) throws IOException {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("code", r.getCode());
        m.put("message", r.getMessage());
        Object c = r.getContent();
        if (c instanceof UserInfo) {
            UserInfo u = (UserInfo) c;
            Map<String, Object> um = new HashMap<String, Object>();
            um.put("userId", u.getUserId());
            um.put("userName", u.getUserName());
            um.put("playerId", u.getPlayerId());
            um.put("playerName", u.getPlayerName());
            c = um;
        }
        m.put("content", c);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Amf3Output out = new Amf3Output(new SerializationContext());
        out.setOutputStream(bos);
        out.writeObject(m);
        out.flush();
        return bos.toByteArray();
    }

}
