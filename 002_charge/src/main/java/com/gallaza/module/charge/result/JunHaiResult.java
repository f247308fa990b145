package com.gallaza.module.charge.result;

import java.io.Serializable;

/**
 * Reply to the platform, written as JSON; code is a PayCode value, except 1 for success.
 */
public class JunHaiResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/* 返回码 */
	private int code;

	/**
	 * Carries only a code; this reply has no message field.
	 */
	public JunHaiResult(int code) {
		this.code = code;
	}
}
