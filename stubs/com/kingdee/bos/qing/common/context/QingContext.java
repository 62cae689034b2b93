/*
 * Stand-in for the outside framework's request context: it holds the signed-in user's id.
 */
package com.kingdee.bos.qing.common.context;

public class QingContext {

	private final String userId;

	protected QingContext(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
