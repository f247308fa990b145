package com.gallaza.charge.entity.type;

/**
 * 供拆单使用，完成状态及部分完成状态
 * 
 * 
 */
public enum ChargeLogStatus {
	/** 完成 */
	COMPLETE,
	/** 部分完成 */
	PART
}
