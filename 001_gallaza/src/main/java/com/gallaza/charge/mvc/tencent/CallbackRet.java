/*
 * Builds a reply from a ret code and a message.
 */
package com.gallaza.charge.mvc.tencent;

/**
 * 腾讯回调的应答，写出为 JSON {"ret":..,"msg":..}
 */
public class CallbackRet {

	private int ret;

	private String msg;

	public static CallbackRet valueOf(int ret) {
		// The one-argument form always sends the message OK.
		return valueOf(ret, "OK");
	}

	public static CallbackRet valueOf(int ret, String msg) {
		CallbackRet result = new CallbackRet();
		result.ret = ret;
		result.msg = msg;
		return result;
	}

	public int getRet() {
		return ret;
	}

	public String getMsg() {
		return msg;
	}
}
