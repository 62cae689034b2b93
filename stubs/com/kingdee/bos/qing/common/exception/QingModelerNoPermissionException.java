/*
 * Stand-in for the outside framework's exception for a modeler request that is not allowed.
 */
package com.kingdee.bos.qing.common.exception;

public class QingModelerNoPermissionException extends Exception {

	public static final QingModelerNoPermissionException NOPERMISSIONEXCEPTION = new QingModelerNoPermissionException("no permission");

	public QingModelerNoPermissionException(String message) {
		super(message);
	}
}
