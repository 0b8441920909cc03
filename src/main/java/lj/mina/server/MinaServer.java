package lj.mina.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Static entry points: starts the acceptor, then sends to or checks connections that registered
 * through an sn| line.
 */
public class MinaServer {
	/**
	 * 
	 * @Title: start
	 * @Description: TODO(启动mina服务器)
	 * @param @param port 端口号
	 * @param @param charset 字符集
	 * @param @param encodingDelimiter 编码分隔符
	 * @param @param decodingDelimiter 解码分隔符
	 * @return void 返回类型
	 * @throws UncheckedIOException 端口绑定失败
	 */
	public static void start(int port, String charset, String encodingDelimiter, String decodingDelimiter,
			OnLineListener onLineListener) {
		IoAcceptor acceptor = new NioSocketAcceptor();
		acceptor.getSessionConfig().setReadBufferSize(2048);
		// Idle events fire after 10 seconds with no reads or writes; MyIoHandler does not act on
		// them.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
		acceptor.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(
						new TextLineCodecFactory(Charset.forName(charset), encodingDelimiter, decodingDelimiter)));

		acceptor.setHandler(new MyIoHandler(onLineListener));

		try {
			acceptor.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			// Releases the acceptor before rethrowing, so a failed bind leaves no acceptor threads
			// behind.
			acceptor.dispose();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 
	 * @Title: sendMsg
	 * @Description: TODO(指定sn发送消息)
	 * @param @param sn 设备编号
	 * @param @param message 消息内容
	 * @param @return 在线发送(true)或不在线发送(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean sendMsg(String sn, String message) {
		// Only the first registered session with this sn is used. If several connections share the
		// sn, which one depends on Hashtable order.
		IoSession is = SessionManager.getInstance().getIsBySn(sn);
		if (is != null && is.isConnected()) {
			// write() only queues the message; true means it went to a connected session, not that
			// it arrived.
			is.write(message);
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @Title: sendMsg
	 * @Description: TODO(指定用户id发送消息)
	 * @param @param userId 用户id
	 * @param @param message 消息内容
	 * @param @return 任何一台设备在线发送成功(true)或全都不在线发送不成功(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean sendMsg(long userId, String message) {
		boolean hasSend = false;
		// The list is null when nothing matches. Every connected match gets the message, and the
		// result is true if at least one did.
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserId(userId);
		if (isList != null && !isList.isEmpty()) {
			for (int i = 0; i < isList.size(); i++) {
				IoSession is = isList.get(i);
				if (is != null && is.isConnected()) {
					is.write(message);
					hasSend = true;
				}
			}
		}
		return hasSend;
	}

	/**
	 * 
	 * @Title: sendMsg
	 * @Description: TODO(指定用户id和用户类型发送消息)
	 * @param @param userId 用户id
	 * @param @param userType 用户类型
	 * @param @param message 消息内容
	 * @param @return 任何一台设备在线发送成功(true)或全都不在线发送不成功(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean sendMsg(long userId, int userType, String message) {
		boolean hasSend = false;
		// Same fan-out as sendMsg(long, String), restricted to one userType.
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserIdAndUserType(userId, userType);
		if (isList != null && !isList.isEmpty()) {
			for (int i = 0; i < isList.size(); i++) {
				IoSession is = isList.get(i);
				if (is != null && is.isConnected()) {
					is.write(message);
					hasSend = true;
				}
			}
		}
		return hasSend;
	}

	/**
	 * 
	 * @Title: sendMsg
	 * @Description: TODO(指定用户类型发送消息)
	 * @param @param userType 用户类型
	 * @param @param message 消息内容
	 * @param @return 任何一台设备在线发送成功(true)或全都不在线发送不成功(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean sendMsg(int userType, String message) {
		boolean hasSend = false;
		// Broadcasts to every registered connection of this userType, across all users.
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserType(userType);
		if (isList != null && !isList.isEmpty()) {
			for (int i = 0; i < isList.size(); i++) {
				IoSession is = isList.get(i);
				if (is != null && is.isConnected()) {
					is.write(message);
					hasSend = true;
				}
			}
		}
		return hasSend;
	}

	/**
	 * 
	 * @Title: isOnline
	 * @Description: TODO(是否在线)
	 * @param @param userId 用户ID
	 * @param @param sn 设备编号
	 * @param @return 在线(true)或不在线(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean isOnline(long userId, String sn) {
		// Both values must match. sn must be non-null, because SessionManager calls sn.equals once
		// a userId matches.
		IoSession is = SessionManager.getInstance().getIsByUserIdAndSn(userId, sn);
		if (is != null && is.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @Title: isOnline
	 * @Description: TODO(指定用户id是否在线)
	 * @param @param userId 用户id
	 * @param @return 任何一台设备在线(true)或全都不在线(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean isOnline(long userId) {
		boolean online = false;
		// The loop does not stop at the first hit; the result is true if any matching session is
		// still connected.
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserId(userId);
		if (isList != null && !isList.isEmpty()) {
			for (int i = 0; i < isList.size(); i++) {
				IoSession is = isList.get(i);
				if (is != null && is.isConnected()) {
					online = true;
				}
			}
		}
		return online;
	}

	/**
	 * 
	 * @Title: isOnline
	 * @Description: TODO(是否在线)
	 * @param @param sn 设备编号
	 * @param @return 在线(true)或不在线(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean isOnline(String sn) {
		// Checks only the first registered session with this sn, as sendMsg(String, String) does.
		IoSession is = SessionManager.getInstance().getIsBySn(sn);
		if (is != null && is.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @Title: isOnline
	 * @Description: TODO(指定用户id和用户类型是否在线)
	 * @param @param userId 用户id
	 * @param @param userType 用户类型
	 * @param @return 任何一台设备在线(true)或全都不在线(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean isOnline(long userId, int userType) {
		boolean online = false;
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserIdAndUserType(userId, userType);
		if (isList != null && !isList.isEmpty()) {
			for (int i = 0; i < isList.size(); i++) {
				IoSession is = isList.get(i);
				if (is != null && is.isConnected()) {
					online = true;
				}
			}
		}
		return online;
	}

	/**
	 * 
	 * @Title: isOnline
	 * @Description: TODO(指定用户类型是否在线)
	 * @param @param userType 用户类型
	 * @param @return 任何一台设备在线(true)或全都不在线(false)
	 * @return boolean 返回类型
	 * @throws
	 */
	public static boolean isOnline(int userType) {
		boolean online = false;
		// True if any connection of this userType is connected, whatever its user.
		ArrayList<IoSession> isList = SessionManager.getInstance().getIsByUserType(userType);
		if (isList != null && !isList.isEmpty()) {
			for (int i = 0; i < isList.size(); i++) {
				IoSession is = isList.get(i);
				if (is != null && is.isConnected()) {
					online = true;
				}
			}
		}
		return online;
	}
}
