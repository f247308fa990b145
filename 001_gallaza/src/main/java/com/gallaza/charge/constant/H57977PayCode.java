/*
 * Integer result codes where 0 is success and the positive values 1 to 7 and 10 are failures, the
 * reverse sign convention of H54399PayCode.
 */
package com.gallaza.charge.constant;

public interface H57977PayCode {

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int USER_NOT_FOUND = 2;
    public static final int TIME_OUT = 3;
    public static final int IP_LIMIT = 4;
    public static final int DUPLICATE_ORDER = 5;
    public static final int INVAILD_SIGN = 6;
    public static final int MONEY_WRONG = 7;
    public static final int FAILURE = 10;

}
