/*
 * Server-side MINA handler that turns a client's registration line into a SessionManager entry. It
 * notifies OnLineListener when a connection registers and when it closes. An error closes the
 * session, and any line ending in "quit" also closes it.
 */
package lj.mina.server;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class MyIoHandler extends IoHandlerAdapter {

	OnLineListener onLineListener;

	public MyIoHandler(OnLineListener onLineListener) {
		this.onLineListener = onLineListener;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		session.close(true);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (onLineListener != null) {
			// Read before removal so that down still gets the user id and sn.
			KeySession ks = SessionManager.getInstance().getKs(session.hashCode());
			if (ks != null) {
				onLineListener.down(ks.userId, ks.sn);
			}
		}
		// Runs even for sessions that never registered, in which case there is nothing to remove.
		SessionManager.getInstance().removeSession(session.hashCode());
		super.sessionClosed(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		String str = message.toString();

		// 切记：对于非业务的内容作为管理上的 非侵入型的切入点
		// 即：不要轻易侵入到已有业务逻辑中。
		if (str.startsWith("sn|")) {
			// 用该字段作为标识，确定连接业务的可用性和记录业务标识符。
			String[] strs = str.split("\\|");
			// "sn|" alone yields a one-element array and is ignored.
			if (strs != null && strs.length > 1) {
				String sn = strs[1];
				// Stays 0 if the id is missing or not numeric.
				long userId = 0;
				if (strs.length > 2) {
					try {
						userId = Long.parseLong(strs[2]);
					} catch (Exception e) {
					}
					if (strs.length > 3) {
						int userType = 0;
						try {
							// A type that isn't numeric stays 0 but still registers.
							userType = Integer.parseInt(strs[3]);
						} catch (Exception e) {
						}
						// "sn|A|7|2" registers sn A for user 7 with type 2. "sn|A|x|2" gives
						// userId 0 and is skipped. "sn|A|7" has no type field and is also skipped.
						if (sn != null && !"".equals(sn) && userId > 0) {
							// 用户唯一标识userId和sn，用户类型userType
							KeySession ks = new KeySession(sn, userId, session, userType);
							// 将连接标识符和业务标识符存入到SessionManager中
							SessionManager.getInstance().addSession(session.hashCode(), ks);
							if (onLineListener != null) {
								onLineListener.on(userId, sn);
							}
						}
					}
				}
			}
		}
		// 如果接收到的字符串以quit结尾，服务端主动关闭该会话
		if (str.endsWith("quit")) {
			// Checked after registration, so a registration line ending in "quit" registers and
			// then closes.
			session.close(true);
			return;
		}
	}
}
