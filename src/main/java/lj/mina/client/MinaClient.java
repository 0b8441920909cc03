/*
 * Text-line TCP client that connects to one host and port and can keep reconnecting. connect
 * builds the connector once, with a line codec and a ClientHandler, then starts an attempt. With
 * autoReConnect, a failed attempt waits one second and calls connect again, and ClientHandler does
 * the same after a close. disconnect disposes the connector, which stops both retry loops through
 * their isDisposing checks.
 */
package lj.mina.client;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaClient {
	String ip;
	int port;
	int connectTimeoutInMillis;
	String charset;
	String encodingDelimiter;
	String decodingDelimiter;

	String sn;

	boolean autoReConnect;

	AnalyzeHelper analyzeHelper = null;

	long userId;
	int userType;

	/**
	 * Built lazily by connect and set back to null by disconnect.
	 */
	IoConnector connector;

	private static final Logger log = LoggerFactory.getLogger(MinaClient.class);

	public MinaClient(String ip, int port, int connectTimeoutInMillis, String charset, String encodingDelimiter,
			String decodingDelimiter, String sn, boolean autoReConnect, long userId, int userType,
			AnalyzeHelper analyzeHelper) {
		this.ip = ip;
		this.port = port;
		this.connectTimeoutInMillis = connectTimeoutInMillis;
		this.charset = charset;
		this.encodingDelimiter = encodingDelimiter;
		this.decodingDelimiter = decodingDelimiter;

		this.sn = sn;
		this.autoReConnect = autoReConnect;
		this.analyzeHelper = analyzeHelper;
		this.userId = userId;
		this.userType = userType;
	}

	public void connect() {
		// Only the first call builds the connector, so later reconnects reuse the same codec and
		// handler.
		if (connector == null) {
			connector = new NioSocketConnector();
			connector.setConnectTimeoutMillis(connectTimeoutInMillis);
			// Writes are ended with encodingDelimiter, and incoming bytes are split on
			// decodingDelimiter into strings.
			connector.getFilterChain().addLast("codec",
					new ProtocolCodecFilter(
							new TextLineCodecFactory(Charset.forName(charset), encodingDelimiter, decodingDelimiter)));
			connector.setHandler(new ClientHandler(this, sn, autoReConnect, analyzeHelper, userId, userType));
		}

		// Final copy that lets the listener check the connector that made this attempt, even after
		// disconnect has cleared the field.
		final IoConnector futureConnector = connector;
		ConnectFuture future = connector.connect(new InetSocketAddress(ip, port));
		// Without autoReConnect, a failed attempt is simply dropped.
		if (autoReConnect) {
			future.addListener(new IoFutureListener<ConnectFuture>() {
				public void operationComplete(ConnectFuture future) {
					// disconnect()之后不再重新连接
					if (!future.isConnected() && !futureConnector.isDisposing()) {
						log.info("连接服务器不成功，1秒后重新连接");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!futureConnector.isDisposing()) {
							// Each failure schedules the next attempt, so retries continue every
							// second until one succeeds or disconnect runs.
							connect();
						}
					}
				}
			});
		}
	}

	/**
	 * Disposing sets isDisposing, which ends retries. A later connect then builds a new connector.
	 */
	public void disconnect() {
		if (connector != null) {
			connector.dispose();
			connector = null;
		}
	}
}
