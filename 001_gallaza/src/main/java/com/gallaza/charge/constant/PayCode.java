/*
 * Integer result codes shared across operators: 0 and 1 are both success, and every negative value
 * is a failure.
 */
package com.gallaza.charge.constant;

public interface PayCode {
    
    public static final int SUCCESS = 0;                             
    /**
     * Success also includes this code, so a success check has to accept 1 as well as SUCCESS.
     */
    public static final int SUCCESS_WITHOUT_EXTRA = 1;
    
    public static final int INVALID_USER_ID = -1;                    
    public static final int INVALID_SERVER = -2;                     
    public static final int USER_NOT_FOUND = -4;                     
    public static final int DUPLICATE_ORDER = -5;                    
    public static final int EXTRA_CONTENT_INVAILD = -6;              
    public static final int INVAILD_EXTRA = -7;                      
    public static final int SOCKET_ERROR = -8;           
    /**
     * INVAILD_SIGN (-3) is out of numeric order. No member has -9, and the failure codes jump from
     * -8 to -10.
     */
    public static final int INVAILD_SIGN = -3;                       
    public static final int SERVER_ERROR = -10;                      
    
    public static final int SERVER_NOT_ANSWER = -100;                  

}
