/*
 * Sends commands to a remote server described by a Server entity, either as an HTTP GET that
 * carries the command number among its parameters or as a Request sent over a socket client. Both
 * paths log each failure and raise ConnectionException when no connection can be made and
 * CommunicationException when an I/O error occurs during the exchange.
 */
package com.gallaza.charge.socket;

import com.gallaza.charge.entity.Server;
import com.gallaza.commons.socket.Request;
import com.gallaza.commons.socket.Response;
import com.gallaza.commons.socket.client.SocketClient;
import com.gallaza.module.charge.constant.ChargeConstant;

import engine.net.HttpUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SocketManager {

    private final Logger log = LoggerFactory.getLogger(SocketManager.class);

    private static final long SEND_TIME_OUT = 10000L;

    public String request(Server server, int cmd, Map<String, String> value) throws SocketException {
        // The command number is written into the caller's map under ChargeConstant.CMD, so the map
        // passed in is changed and must be mutable.
        value.put(ChargeConstant.CMD, String.valueOf(cmd));
        try {
            return HttpUtil.httpGetRequest(server.getIp(), server.getPort(), value);
        } catch (ConnectException e) {
            String s = "无法连接服务器[" + server + "]";
            log.error(s, e);
            throw new ConnectionException(s);
        } catch (IOException e) {
            String s = "与服务器通信异常";
            log.error(s, e);
            throw new CommunicationException(s, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T request(Server server, int module, int cmd, Object value) throws SocketException {

        // A null from connect, or a closed connection that cannot be reopened, ends the call with
        // ConnectionException before anything is sent.
        SocketClient client = SocketClient.connect(server.getIp(), server.getPort());
        if (client == null) {
            String s = "无法连接服务器[" + server + "]";
            log.error(s);
            throw new ConnectionException(s);
        }

        // 当连接不在开启状态，尝试重新建立连接
        if (!client.isOpen() && !client.open()) {
            String s = "无法重新打开服务器连接";
            log.error(s);
            throw new ConnectionException(s);
        }

        Request request = new Request(-1, module, cmd);
        // Object type 1 and the payload are set only for a non-null value; otherwise the request
        // carries only module and command.
        if (value != null) {
            request.setObjectType(1);
            request.setValue(value);
        }

        Response response = null;

        try {
            // send is given SEND_TIME_OUT as its wait limit; an IOException from it is logged and
            // rethrown as CommunicationException with the cause attached.
            response = client.send(request, SEND_TIME_OUT);
        } catch (IOException e) {
            String s = "与服务器通信异常";
            log.error(s, e);
            throw new CommunicationException(s, e);
        }

        // The response value is cast to the caller's T without a check, so a wrong expected type
        // only fails with ClassCastException where the result is used; a null response returns
        // null.
        return response != null ? (T) response.getValue() : null;
    }

}
