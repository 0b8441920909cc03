/*
 * Holds one server connection along with the sn, user id and user type it registered with;
 * SessionManager keeps one of these per session.
 */
package lj.mina.server;

import org.apache.mina.core.session.IoSession;

public class KeySession {

	public String sn;
	public long userId;
	public IoSession is;
	public int userType;

	public KeySession(String sn, long userId, IoSession is, int userType) {
		this.sn = sn;
		this.userId = userId;
		this.is = is;
		this.userType = userType;
	}

}
