/*
 * MINA handler that sorts decoded Responses. Those with a positive sn are stored for
 * SocketClient.send to collect. The rest are treated as server pushes and dispatched to a
 * MessageCallback chosen by module, then by cmd.
 */
package com.gallaza.commons.socket.client;

import com.gallaza.commons.cache.LRUMap;
import com.gallaza.commons.socket.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SocketHandler extends IoHandlerAdapter {

    private Logger        log = LoggerFactory.getLogger(this.getClass());

    private Map<Integer, Response> results = Collections.synchronizedMap(new LRUMap(8800));
    /**
     * Static, so callbacks are shared across all handlers, while results belongs to each instance.
     */
    private static Map<Integer, Map<Integer, MessageCallback>> callbacks = new HashMap<Integer, Map<Integer, MessageCallback>>();

    private SocketHandler() {
    }

    public static SocketHandler singletone() {
        // Each call returns a new handler, so every SocketClient has its own results map.
        return new SocketHandler();
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        Object name = session.getAttribute("name");
        if (name != null) {
            log.info(name + "已断开连接");
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        Response resp = (Response) message;
        int cmd = resp.getCmd();
        int dest = resp.getModule();
        int sn = resp.getSn();
        if (sn > 0) {
            results.put(sn, resp);
        }else{
            // A push with no callback registered for its module and cmd is dropped.
            Map<Integer, MessageCallback> map = callbacks.get(dest);
            if(map != null){
                MessageCallback callback = map.get(cmd);
                if(callback != null){
                    callback.messageReceived(session, resp);
                }
            }
        }
    }

    public void addCallback(int dest, int cmd, MessageCallback callback){
        Map<Integer, MessageCallback> map = callbacks.get(dest);
        if(map == null){
            map = new HashMap<Integer, MessageCallback>();
            callbacks.put(dest, map);
        }
        // A later registration for the same module and cmd replaces the earlier one.
        map.put(cmd, callback);
    }

    public Response getResult(int sn) {
        return results.remove(sn);
    }
}
