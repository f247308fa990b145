/*
 * String result codes: "1" is success, "-1" is a general failure, and "2" to "5" are specific
 * failures, so only "1" means success.
 */
package com.gallaza.charge.constant;

public interface WarmbBloodPayCode {

	public static final String SUCCESS = "1";
	public static final String FAILURE = "-1";
	public static final String USER_NOT_FOUND = "2";
	public static final String INVAILD_SIGN = "3";
	public static final String DUPLICATE_ORDER = "4";
	public static final String ERROR_MOMEY = "5";

}
