/*
 * String result codes: "1" is success, and the failures are "100", "101" and "103".
 */
package com.gallaza.charge.constant;

public interface YiWanPayCode {

	public static final String SUCCESS = "1";
	public static final String INVAILD_SIGN = "100";
	public static final String MONEY_ERROR = "101";
	public static final String PARAM_ERROR = "103";

}
