/*
 * Stand-in for the outside framework's integrated context, which takes the signed-in user. Sign-in
 * is a plain stand-in: the user id is the system property qing.userId, default admin.
 */
package kd.bos.mservice.qingshared.common.context;

import com.kingdee.bos.qing.common.context.QingContext;

public class QingIntegratedContext extends QingContext {

	public QingIntegratedContext() {
		super(System.getProperty("qing.userId", "admin"));
	}
}
