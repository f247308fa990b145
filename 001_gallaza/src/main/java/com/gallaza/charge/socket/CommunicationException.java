/*
 * Always carries the underlying failure as its cause, unlike ConnectionException.
 */
package com.gallaza.charge.socket;

/**
 * 已连接，但收发数据失败
 */
public class CommunicationException extends SocketException {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

}
