/*
 * Starts one GameServerStub for the whole class, with users 1001 alice and 1002 bob, and points
 * two Server records at its HTTP and socket ports. Tests send commands through SocketManager over
 * both transports and through SocketClient directly, covering reply decoding, pushed frames,
 * reconnecting and the two exception types. All tests share the stub and its gold balances, so an
 * exact balance assertion holds only while no other test charges that user.
 */
package com.gallaza.charge.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.util.JsonUtil;
import com.gallaza.commons.socket.Request;
import com.gallaza.commons.socket.Response;
import com.gallaza.commons.socket.client.MessageCallback;
import com.gallaza.commons.socket.client.SocketClient;
import com.gallaza.module.charge.Result;
import com.gallaza.module.charge.helper.RequestHelper;
import com.gallaza.module.charge.model.UserInfo;
import com.gallaza.stub.GameServerStub;
import com.google.gson.reflect.TypeToken;

import org.apache.mina.core.session.IoSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SocketManager 经 HTTP 与 MINA 两种方式访问游戏服务器（测试内启动的替身）
 */
public class SocketManagerTest {

    private static GameServerStub stub;
    private static Server http;
    private static Server socket;

    /**
     * JUnit makes a new instance per test, so each test gets its own SocketManager while the stub
     * stays shared.
     */
    private final SocketManager manager = new SocketManager();

    @BeforeClass
    public static void start() throws Exception {
        stub = new GameServerStub("1001:alice", "1002:bob");
        stub.start(0, 0);
        // The ports come back from the stub after start, since the records cannot be built before
        // it runs.
        http = Server.valueOf("OP", "S", "127.0.0.1", stub.getHttpPort(), "KEY");
        socket = Server.valueOf("OP", "S", "127.0.0.1", stub.getSocketPort(), "KEY");
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    @Test
    public void httpCommandRoundTrip() throws Exception {
        // Over HTTP, command 10001 charges 300 gold to user 1001 under order ORDER-H, and the JSON
        // reply carries that user's UserInfo.
        String json = manager.request(http, 10001, RequestHelper.toCharge("S", 1001, 300, 1, "ORDER-H", "sign"));
        Result<UserInfo> result = JsonUtil.fromJson(json, new TypeToken<Result<UserInfo>>() {});
        assertEquals(0, result.getCode());
        assertEquals("alice", result.getContent().getUserName());
        assertEquals(300, stub.getGold(1001));
        // numbers read as Object keep the text they came with
        Map<String, Object> map = JsonUtil.fromJson(json, new TypeToken<Map<String, Object>>() {});
        assertEquals("{userId=1001, userName=alice, playerId=1001, playerName=alice}", map.get("content").toString());
    }

    @Test
    public void socketCommandRoundTrip() throws Exception {
        // Over the socket a command is addressed by module 103 and cmd 1, and the reply decodes
        // straight into a Result; bob resolves to id 1002.
        Result<Long> result = manager.request(socket, 103, 1, RequestHelper.queryUserByName("S", "bob"));
        assertEquals(0, result.getCode());
        assertEquals(Long.valueOf(1002), result.getContent());
    }

    @Test
    public void amf3BodyBothWays() throws Exception {
        // Builds the frame by hand with sequence -1 and object type 0. The reply must carry the
        // same object type and decode to plain Maps with an Integer code.
        Request request = new Request(-1, 104, 1);
        request.setObjectType(0);
        request.setValue(RequestHelper.queryUserByName("S", "alice"));
        Response response = SocketClient.connect("127.0.0.1", stub.getSocketPort()).send(request, 10000);
        assertEquals(0, response.getObjectType());
        Map<?, ?> result = (Map<?, ?>) response.getValue();
        assertEquals(0, result.get("code"));
        assertEquals("alice", ((Map<?, ?>) result.get("content")).get("playerName"));
    }

    @Test
    public void serverNotListeningGivesConnectionException() throws Exception {
        // Opens a free port and closes it so nothing listens there. connect then answers null, and
        // SocketManager raises ConnectionException for both the HTTP command and the module/cmd
        // form.
        ServerSocket free = new ServerSocket(0);
        Server down = Server.valueOf("OP", "DOWN", "127.0.0.1", free.getLocalPort(), "KEY");
        free.close();
        assertNull(SocketClient.connect("127.0.0.1", free.getLocalPort()));
        try {
            manager.request(down, 10005, RequestHelper.getUserInfoByUserId("DOWN", 1001));
            fail();
        } catch (ConnectionException e) {
        }
        try {
            manager.request(down, 104, 3, RequestHelper.queryGameOnline());
            fail();
        } catch (ConnectionException e) {
        }
    }

    @Test
    public void closedClientConnectsAgain() throws Exception {
        // After the client for this address is closed, the manager's next request must connect
        // again and still get bob's id.
        SocketClient.connect("127.0.0.1", stub.getSocketPort());
        SocketClient.close("127.0.0.1", stub.getSocketPort());
        Result<Long> result = manager.request(socket, 103, 1, RequestHelper.queryUserByName("S", "bob"));
        assertEquals(Long.valueOf(1002), result.getContent());
    }

    /** A frame without a sequence number is a push: it goes to the callback registered for its module and cmd. */
    @Test
    public void pushedFrameReachesRegisteredCallback() throws Exception {
        final List<Response> pushed = new ArrayList<Response>();
        SocketClient.addCallback(104, 3, new MessageCallback() {
            public void messageReceived(IoSession session, Response res) {
                pushed.add(res);
            }
        });
        try {
            // Sequence 0 is sent with a 200 ms wait. The answer is handled as a push, so send
            // times out with IOException while the callback receives it exactly once.
            SocketClient.connect("127.0.0.1", stub.getSocketPort()).send(new Request(0, 104, 3), 200);
            fail();
        } catch (IOException e) {
        }
        assertEquals(1, pushed.size());
    }

    @Test
    public void badAnswerGivesCommunicationException() throws Exception {
        // A userId that is not a number makes the call fail, and the manager wraps the cause in
        // CommunicationException.
        Map<String, String> value = new HashMap<String, String>();
        value.put("userId", "not-a-number");
        try {
            manager.request(http, 10005, value);
            fail();
        } catch (CommunicationException e) {
            assertTrue(e.getCause() != null);
        }
    }

}
