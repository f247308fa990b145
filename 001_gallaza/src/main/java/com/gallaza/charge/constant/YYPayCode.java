/*
 * Integer result codes where 200 is success. DUPLICATE_ORDER (2) is the only other positive value;
 * the rest are negative failures.
 */
package com.gallaza.charge.constant;

public interface YYPayCode {

    public static final int SUCCESS = 200;
    
    public static final int FAILURE = -599;
    public static final int DUPLICATE_ORDER = 2;
    
    public static final int RETRIAL_ERROR = -10;
    
	public static final int NO_RETRIAL_ERROR = -11;
	
	public static final int ERROR = -100;

}
