package com.gallaza.module.charge.result;

import java.io.Serializable;

/**
 * Reply to the platform, written as JSON; code is a YYPayCode value.
 */
public class YYResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/* 返回码 */
	private int code;

	/* 返回码的说明 */
	private String message;

	/* 附带的数据，目前总是 null */
	private Object data;

	/**
	 * The third argument is stored unchanged as data, and a null stays null.
	 */
	public YYResult(int code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}
}
