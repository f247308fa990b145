/*
 * Integer pay result codes: 1 is success, 2 is a duplicate order, and every negative value is a
 * failure, such as a bad sign or an IP limit.
 */
package com.gallaza.charge.constant;

public interface H54399PayCode {

    public static final int SUCCESS = 1;
    public static final int DUPLICATE_ORDER = 2;
    public static final int ERROR = -1;
    public static final int INVAILD_SIGN = -2;
    public static final int USER_NOT_FOUND = -3;
    public static final int TIME_OUT = -4;
    public static final int IP_LIMIT = -10;

}
