/*
 * String result codes: "1" is success, and every failure is a negative number as text, from "-2"
 * to "-9", with "-99" as the general error. Compare them with equals, since they are strings and
 * not ints.
 */
package com.gallaza.charge.constant;

public interface H5602PayCode {

    public static final String SUCCESS = "1";
    public static final String INVALID_TIME = "-2";
    public static final String PARAM_ERROR = "-3";
    public static final String INVAILD_SIGN = "-4";
    public static final String SERVER_ERROR = "-5";
    public static final String DUPLICATE_ORDER = "-6";
    public static final String USER_NOT_FOUND = "-7";
    public static final String ERROR_MOMEY = "-8";
    public static final String ERROR_GOLD = "-9";
    public static final String ERROR = "-99";

}
