/*
 * Groups module id 104 with three command numbers, 1 to 3, numbered within that module.
 */
package com.gallaza.module.charge.constant;

public interface PlatformMisConstant {
	
	/** 模块ID	*/
	public static final int MODULE = 104;
	/** 根据用户名查询角色 */
 	public final static int QUERY_PLAYER_BY_USERNAME = 1;
 	/** 赠送道具 */
 	public final static int SEND_GIFT = 2;
 	/** 查询在线 */
 	public final static int QUERY_ONLINE = 3;
}
