/*
 * Integer result codes where 1 is success and negatives are failures. Every member has the same
 * name and value as in KaiYingPayCode.
 */
package com.gallaza.charge.constant;

public interface H59377PayCode {

    public static final int SUCCESS = 1;                
    public static final int USER_NOT_FOUND = -1;        
    public static final int DUPLICATE_ORDER = -2;		
    public static final int INVAILD_SIGN = -3;			
    public static final int SERVER_ERROR = -7;          
    public static final int CHARGE_FAILURE = -6;		
    public static final int SOCKET_ERROR = -8;        
    
    /**
     * INVALID_SERVER is a positive 11, so a "greater than zero" test would take it for success;
     * only equality with 1 is success.
     */
    public static final int SERVER_NOT_ANSWER = -100; 
    public static final int INVALID_SERVER = 11;      
    
}
