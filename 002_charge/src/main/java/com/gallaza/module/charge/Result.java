package com.gallaza.module.charge;

import java.io.Serializable;

/**
 * Reply of a charge module command: a code (0 for success) and its content or message. The field
 * names are the JSON keys the game server sends and the charge server answers with.
 */
public class Result<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;

	private T content;

	private String message;

	/**
	 * Leaves code at its default 0, the success code, and message null.
	 */
	public static <T> Result<T> SUCCESS(T content) {
		Result<T> result = new Result<T>();
		result.content = content;
		return result;
	}

	public static <T> Result<T> ERROR(int code) {
		return ERROR(code, null);
	}

	/**
	 * Content stays null; a code of 0 here would make the reply read as success.
	 */
	public static <T> Result<T> ERROR(int code, String message) {
		Result<T> result = new Result<T>();
		result.code = code;
		result.message = message;
		return result;
	}

	public int getCode() {
		return code;
	}

	public T getContent() {
		return content;
	}

	public String getMessage() {
		return message;
	}
}
