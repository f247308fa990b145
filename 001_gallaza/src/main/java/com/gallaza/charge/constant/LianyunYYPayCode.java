/*
 * Two string result codes: "CODE_SUCCESS" for success and "CODE_FAIL" for any failure.
 */
package com.gallaza.charge.constant;

public interface LianyunYYPayCode {

    public static final String SUCCESS = "CODE_SUCCESS";
    public static final String FAILURE = "CODE_FAIL";

}
