/*
 * Integer result codes numbered 1 to 8 with no gaps: 1 is success and 2 to 8 are failures,
 * including server and socket errors.
 */
package com.gallaza.charge.constant;

public interface H57K7KPayCode {

    public static final int SUCCESS = 1;
    public static final int USER_NOT_FOUND = 2;
    public static final int ERROR_MOMEY = 3;
    public static final int DUPLICATE_ORDER = 4;
    public static final int IP_LIMIT = 5;
    public static final int INVAILD_SIGN = 6;
    public static final int SERVER_ERROR = 7;
    public static final int SOCKET_ERROR = 8;

}
