/*
 * Checked base of the two failures below. It is a separate class from java.net.SocketException, so
 * catching that one does not catch this.
 */
package com.gallaza.charge.socket;

/**
 * 与游戏服务器通信失败
 */
public class SocketException extends Exception {

    private static final long serialVersionUID = 1L;

    public SocketException(String message) {
        super(message);
    }

    public SocketException(String message, Throwable cause) {
        super(message, cause);
    }

}
