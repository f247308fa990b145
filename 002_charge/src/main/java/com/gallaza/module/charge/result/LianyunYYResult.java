package com.gallaza.module.charge.result;

import java.io.Serializable;

/**
 * Reply to the platform, written as JSON; code is a LianyunYYPayCode value.
 */
public class LianyunYYResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/* 返回码 */
	private String code;

	/* 返回码的说明 */
	private String message;

	/**
	 * The code is a String here, unlike the int codes of the other replies.
	 */
	public LianyunYYResult(String code, String message) {
		this.code = code;
		this.message = message;
	}
}
