/*
 * Integer result codes: 0 is success and 1 to 4 are distinct failures, such as an IP limit or a
 * bad sign.
 */
package com.gallaza.charge.constant;

public interface YiYuPayCode {

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int ERROR = 2;
	public static final int IP_LIMIT = 3;
	public static final int INVAILD_SIGN = 4;

}
