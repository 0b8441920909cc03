/*
 * Client-side MINA handler that registers with the server and reconnects. When a session opens it
 * writes one registration line built from sn, userId and userType. Each received line is passed to
 * the AnalyzeHelper. An error closes the session, which leads to sessionClosed, which calls back
 * into MinaClient.connect unless the connector is being disposed.
 */
package lj.mina.client;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @ClassName: ClientHandler
 * @Description: TODO(Client端的消息处理类)
 *
 */
public class ClientHandler extends IoHandlerAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientHandler.class);

	/**
	 * Owning client, used only to start a new connection after a close.
	 */
	MinaClient minaClient;

	String sn;

	/**
	 * When false, a closed session stays closed.
	 */
	boolean autoReConnect;

	AnalyzeHelper analyzeHelper = null;

	long userId;
	int userType;

	public ClientHandler(MinaClient minaClient, String sn, boolean autoReConnect, AnalyzeHelper analyzeHelper,
			long userId, int userType) {
		this.minaClient = minaClient;
		this.sn = sn;
		this.autoReConnect = autoReConnect;
		this.analyzeHelper = analyzeHelper;
		this.userId = userId;
		this.userType = userType;
	}

	@Override
	public void sessionOpened(IoSession session) {
		// The line has the form sn|<sn>|<userId>|<userType>; Test's values give "sn|sn123|1|0",
		// which MyIoHandler splits on '|'.
		LOGGER.info("已经和服务器建立连接");
		// 连接成功后，会话打开上报sn
		session.write(new StringBuilder().append("sn|").append(sn).append("|").append(userId).append("|").append(userType)
				.toString());
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {

		LOGGER.error(cause.getMessage());
		// Closing here makes sessionClosed run, so errors feed into the reconnect path.
		session.close(true);
	}

	// 当接口中的某个连接被关闭时回调该方法.用IoSession 对象作为参数，
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		LOGGER.info("连接断开,1秒后重新连接");
		// disconnect()关闭的连接不再重新连接
		if (autoReConnect && !session.getService().isDisposing()) {
			// Waits one second on the calling thread before reconnecting.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Checked again because disconnect may have begun during the sleep.
			if (!session.getService().isDisposing()) {
				minaClient.connect();
			}
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		analyzeHelper.analyze(message.toString());
	}
}
