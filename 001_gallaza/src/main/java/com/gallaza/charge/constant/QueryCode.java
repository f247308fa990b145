/*
 * Result codes for player lookups: 0 is success, -1 to -5 each mark one invalid field, and -8 is a
 * socket error, the same value as PayCode.SOCKET_ERROR.
 */
package com.gallaza.charge.constant;

public interface QueryCode {
    
    public static final int SUCCESS = 0;        
    public static final int INVALID_USER_ID = -1;    
    public static final int INVALID_SERVER = -2;    
    public static final int INVALID_USER_NAME = -3;    
    public static final int INVALID_PLAYER_ID = -4;    
    public static final int INVALID_PLAYER_NAME = -5;
    public static final int SOCKET_ERROR = -8;  
    
}
