/*
 * Serializable carrier of one integer result code, where 1 means success.
 */
package com.gallaza.module.charge.result;

import java.io.Serializable;

public class H57K7KResult implements Serializable{
	private static final long serialVersionUID = 8855012718532767136L;
	
	/* 通讯成功 */
	public static final int SUCCESS = 1;

	/* 返回的结果， SUCCESS 为成功，其他为失败 */
	private int Result;

	/**
	 * Leaves Result at 0, so a default instance does not read as SUCCESS.
	 */
	public H57K7KResult() {

	}
	public H57K7KResult(int result) {
		this.Result = result;
	}

	public int getResult() {
		return Result;
	}

	public void setResult(int result) {
		Result = result;
	}
}
