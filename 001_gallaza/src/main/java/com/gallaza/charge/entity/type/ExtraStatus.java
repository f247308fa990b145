package com.gallaza.charge.entity.type;

/**
 * 充值附加金额的所处状态，生效，失效或过期
 * 
 * 
 */
public enum ExtraStatus {
	/** 生效 */
	VAILD,
	/** 失效 */
	INVAILD,
	/** 过期 */
	OVERDUE
}
