/*
 * Integer result codes, matching H59377PayCode name for name and value for value: 1 is success,
 * negatives are failures.
 */
package com.gallaza.charge.constant;

public interface KaiYingPayCode {

    public static final int SUCCESS = 1;                
    public static final int USER_NOT_FOUND = -1;        
    public static final int DUPLICATE_ORDER = -2;		
    public static final int INVAILD_SIGN = -3;			
    public static final int SERVER_ERROR = -7;          
    public static final int CHARGE_FAILURE = -6;		
    public static final int SOCKET_ERROR = -8;          
    
    /**
     * SERVER_NOT_ANSWER equals PayCode.SERVER_NOT_ANSWER (-100), but INVALID_SERVER is 11 here and
     * -2 in PayCode, so the two cannot be copied across unchanged.
     */
    public static final int SERVER_NOT_ANSWER = -100; 
    public static final int INVALID_SERVER = 11;       
    
}
