/*
 * Takes only a message and no cause.
 */
package com.gallaza.charge.socket;

/**
 * 无法连接游戏服务器
 */
public class ConnectionException extends SocketException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

}
