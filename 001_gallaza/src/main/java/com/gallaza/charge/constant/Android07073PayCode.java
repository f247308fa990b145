/*
 * String results for the android07073 pay callbacks: the literal "success", or a five-digit error
 * code as text.
 */
package com.gallaza.charge.constant;

public interface Android07073PayCode {

    public static final String SUCCESS = "success";
    public static final String PARAM_ERROR = "11001";
    public static final String ERROR = "11002";
    public static final String INVAILD_SIGN = "11018";
    public static final String USER_NOT_FOUND = "11013";

}
