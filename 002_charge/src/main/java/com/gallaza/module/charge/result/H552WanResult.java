package com.gallaza.module.charge.result;

import java.io.Serializable;

/**
 * Reply to the platform, written as JSON; code is a PayCode value, except 1 for success.
 */
public class H552WanResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/* 返回码 */
	private int code;

	/* 返回码的说明 */
	private String message;

	/**
	 * Both fields are fixed here, and the class has no getters or setters.
	 */
	public H552WanResult(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
