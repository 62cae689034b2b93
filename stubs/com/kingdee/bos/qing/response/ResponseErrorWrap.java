/*
 * Stand-in for the outside framework's error answer: an error code and its message.
 */
package com.kingdee.bos.qing.response;

public class ResponseErrorWrap {

	private int errorCode;
	private String errorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
