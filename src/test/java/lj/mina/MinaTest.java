/*
 * Integration tests that start one MinaServer on a free port in a static setup and drive it
 * through MinaClient instances and raw sockets. Server callbacks add "on" and "down" strings to a
 * shared event list, and tests poll that list to know when a connect or disconnect has been
 * handled. The server and the list last for the whole class, so the tests use distinct serial
 * numbers and user ids and count events with at-least thresholds rather than exact totals.
 */
package lj.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import lj.mina.client.AnalyzeHelper;
import lj.mina.client.MinaClient;
import lj.mina.server.KeySession;
import lj.mina.server.MinaServer;
import lj.mina.server.OnLineListener;
import lj.mina.server.SessionManager;

public class MinaTest {

	/**
	 * Server callback threads add to this list while test threads read it, which is why it is
	 * synchronized. It is never cleared, so entries from earlier tests stay visible.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	static final OnLineListener listener = new OnLineListener() {
		public void on(long userId, String sn) {
			events.add("on " + userId + " " + sn);
		}

		public void down(long userId, String sn) {
			events.add("down " + userId + " " + sn);
		}
	};

	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		MinaServer.start(port, "UTF-8", "\n", "\n", listener);
	}

	/**
	 * Binding port 0 lets the operating system choose an unused port. The socket is then closed so
	 * the server can bind that same number.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/**
	 * Polls the condition every 20 ms and throws an AssertionError once more than 5000 ms have
	 * passed, so a missing server reaction fails the test instead of hanging it.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Counts exact matches in the shared list. The at-least check matters because a reconnect adds
	 * a second, identical "on" entry for the same device.
	 */
	static void awaitEvent(final String event, final int times) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return Collections.frequency(events, event) >= times;
			}
		});
	}

	/** 一个连上服务器的客户端，收到的消息放在 received 里 */
	static class Device {
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		final MinaClient client;

		Device(int port, String sn, boolean autoReConnect, long userId, int userType) {
			client = new MinaClient("127.0.0.1", port, 3000, "UTF-8", "\n", "\n", sn, autoReConnect, userId, userType,
					new AnalyzeHelper() {
						@Override
						public void analyze(String dataStr) {
							received.add(dataStr);
						}
					});
			client.connect();
		}

		/**
		 * Waits only until enough messages have arrived, then compares the whole list in order. An
		 * extra, missing or reordered message fails, so a device expecting "user" then "phones"
		 * fails if "phones" came first.
		 */
		void awaitReceived(final String... messages) throws Exception {
			await(new Callable<Boolean>() {
				public Boolean call() {
					return received.size() >= messages.length;
				}
			});
			assertEquals(Arrays.asList(messages), new ArrayList<String>(received));
		}
	}

	/**
	 * Auto-reconnect is off, so a disconnect in the test ends the session for good. The method
	 * returns only after the "on" event, so the server has registered the serial before any send
	 * or lookup.
	 */
	static Device online(String sn, long userId, int userType) throws Exception {
		Device d = new Device(port, sn, false, userId, userType);
		awaitEvent("on " + userId + " " + sn, 1);
		return d;
	}

	/**
	 * Writes each string followed by a newline, the delimiter the server was started with. Going
	 * around MinaClient lets tests send malformed registration lines.
	 */
	static Socket rawSession(String... lines) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		OutputStream out = s.getOutputStream();
		for (String line : lines) {
			out.write((line + "\n").getBytes("UTF-8"));
		}
		out.flush();
		return s;
	}

	@Test
	public void connectRegistersDevice() throws Exception {
		Device d = online("reg1", 101, 1);
		assertTrue(MinaServer.isOnline("reg1"));
		assertTrue(MinaServer.isOnline(101L, "reg1"));
		assertFalse(MinaServer.isOnline(102L, "reg1"));
		d.client.disconnect();
	}

	@Test
	public void sendBySnReachesOnlyThatDevice() throws Exception {
		Device a = online("sn-a", 201, 2);
		Device b = online("sn-b", 202, 2);
		assertTrue(MinaServer.sendMsg("sn-a", "for a"));
		// b 的消息在后：若 a 的消息错发给 b，b 会先收到它
		assertTrue(MinaServer.sendMsg("sn-b", "for b"));
		a.awaitReceived("for a");
		b.awaitReceived("for b");
		assertFalse(MinaServer.sendMsg("sn-nobody", "x"));
		a.client.disconnect();
		b.client.disconnect();
	}

	@Test
	public void sendByUserAndTypeReachesMatchingDevices() throws Exception {
		Device phone = online("u-phone", 300, 31);
		Device pad = online("u-pad", 300, 32);
		Device other = online("o-phone", 301, 31);
		assertTrue(MinaServer.sendMsg(300L, "user"));
		// User 300 has types 31 and 32, and user 301 has type 31. Sending to 300 reaches phone and
		// pad, type 32 of user 300 reaches only pad, and type 31 reaches phone and other.
		assertTrue(MinaServer.sendMsg(300L, 32, "user pad"));
		assertTrue(MinaServer.sendMsg(31, "phones"));
		phone.awaitReceived("user", "phones");
		pad.awaitReceived("user", "user pad");
		other.awaitReceived("phones");

		assertFalse(MinaServer.sendMsg(399L, "x"));
		assertFalse(MinaServer.sendMsg(300L, 33, "x"));
		assertFalse(MinaServer.sendMsg(33, "x"));
		assertTrue(MinaServer.isOnline(300L));
		assertTrue(MinaServer.isOnline(300L, 32));
		assertTrue(MinaServer.isOnline(31));
		assertFalse(MinaServer.isOnline(399L));
		assertFalse(MinaServer.isOnline(301L, 32));
		assertFalse(MinaServer.isOnline(33));
		phone.client.disconnect();
		pad.client.disconnect();
		other.client.disconnect();
	}

	@Test
	public void sendWhileOtherSessionsComeAndGo() throws Exception {
		// 另一个线程不停地加入、移除会话，同时按各种条件推送和查询
		final SessionManager sm = SessionManager.getInstance();
		// Keys -1000 to -1 stay clear of real sessions. Their user id 901 and type 90 differ from
		// the 999 and 91 queried below, so every query must miss.
		for (long key = -1000; key < 0; key++) {
			sm.addSession(key, new KeySession("churn", 901, null, 90));
		}
		Thread churn = new Thread() {
			public void run() {
				for (long i = 0; !isInterrupted(); i++) {
					// i % 1000 cycles through the keys: i=0 gives -1, i=999 gives -1000, and
					// i=1000 gives -1 again. Each removal is followed by re-adding the same key.
					sm.removeSession(-1 - i % 1000);
					sm.addSession(-1 - i % 1000, new KeySession("churn", 901, null, 90));
				}
			}
		};
		churn.start();
		try {
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
				// Every send and lookup must report nothing even while the other thread keeps
				// changing the session map.
				assertFalse(MinaServer.sendMsg("nobody", "x") || MinaServer.sendMsg(999L, "x")
						|| MinaServer.sendMsg(999L, 91, "x") || MinaServer.sendMsg(91, "x")
						|| MinaServer.isOnline(999L, "nobody"));
				assertNull(sm.getIsByUserIdAndSnAndUserType(999, "nobody", 91));
			}
		} finally {
			// Interrupting and then joining stops churn before cleanup runs, so it cannot re-add a
			// key after that key has been removed.
			churn.interrupt();
			churn.join();
			for (long key = -1000; key < 0; key++) {
				sm.removeSession(key);
			}
		}
	}

	@Test
	public void disconnectTellsDown() throws Exception {
		Device d = online("dis1", 401, 4);
		d.client.disconnect();
		awaitEvent("down 401 dis1", 1);
		assertFalse(MinaServer.isOnline("dis1"));
	}

	@Test
	public void quitClosesSession() throws Exception {
		// The line carries serial q1, user id 501 and type 5, as the expected "on" event shows.
		Socket s = rawSession("sn|q1|501|5");
		awaitEvent("on 501 q1", 1);
		s.getOutputStream().write("bye quit\n".getBytes("UTF-8"));
		InputStream in = s.getInputStream();
		s.setSoTimeout(5000);
		// A read that returns -1 means the server closed the connection after the quit line. The 5
		// s timeout stops a hang from blocking the test.
		assertEquals(-1, in.read());
		awaitEvent("down 501 q1", 1);
		assertFalse(MinaServer.isOnline("q1"));
		s.close();
	}

	@Test
	public void clientReconnectsWhenServerClosesSession() throws Exception {
		Device d = new Device(port, "re1", true, 601, 6);
		awaitEvent("on 601 re1", 1);
		// A server-side close should fire "down" and then, after the client reconnects, a second
		// "on" event for the same id, hence the count of 2.
		SessionManager.getInstance().getIsBySn("re1").close(true);
		awaitEvent("down 601 re1", 1);
		awaitEvent("on 601 re1", 2);
		assertTrue(MinaServer.isOnline("re1"));
		d.client.disconnect();
	}

	@Test
	public void badSnLinesRegisterNothing() throws Exception {
		// 最后一行合法，收到它的 on 时前面几行都已处理
		Socket s = rawSession("sn|bad0|0|1", "sn|badNaN|abc|1", "sn|badShort|701", "sn|good|702|1");
		awaitEvent("on 702 good", 1);
		// Checks both the online state and that no "on" or "down" event ever ended with the bad
		// serial.
		for (String sn : new String[] { "bad0", "badNaN", "badShort" }) {
			assertFalse(sn, MinaServer.isOnline(sn));
			for (String e : new ArrayList<String>(events)) {
				assertFalse(e, e.endsWith(" " + sn));
			}
		}
		s.close();
	}

	@Test
	public void clientConnectsOnceServerStarts() throws Exception {
		int laterPort = freePort();
		// The client is created before anything listens on laterPort, and the 1200 ms sleep lets
		// its first attempts fail. The test then expects the client to connect once a second
		// server starts on that port.
		Device d = new Device(laterPort, "late1", true, 801, 8);
		Thread.sleep(1200);
		MinaServer.start(laterPort, "UTF-8", "\n", "\n", listener);
		awaitEvent("on 801 late1", 1);
		d.client.disconnect();
	}
}
