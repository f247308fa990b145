/*
 * Receives responses the server pushes without a matching request sequence number.
 */
package com.gallaza.commons.socket.client;

import com.gallaza.commons.socket.Response;

import org.apache.mina.core.session.IoSession;

/**
 * 服务器推送信息的回调
 */
public interface MessageCallback {

    void messageReceived(final IoSession session, final Response res);

}
