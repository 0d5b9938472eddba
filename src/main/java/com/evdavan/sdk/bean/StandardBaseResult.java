/*
 * A generic response envelope parsed by Gson, holding an int code, a message and a payload of type
 * T.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class StandardBaseResult<T> {

	/**
	 * Defaults to -1. Gson can use the implicit no-arg constructor, so a response without a code
	 * key keeps -1 instead of 0.
	 */
	@Expose
	@SerializedName("code")
	protected int code = -1;

	@Expose
	@SerializedName("message")
	protected String message;

	@Expose
	@SerializedName("result")
	protected T result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "StandardBaseResult{" +
				"code=" + code +
				", message='" + message + '\'' +
				", result=" + result +
				'}';
	}
}
