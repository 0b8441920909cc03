/*
 * Starts a server on port 5000 using UTF-8 and newline-delimited text, prints each connect and
 * disconnect, and sends a greeting to each newly connected serial number.
 */
package lj.mina.server;

public class Test {
	public static void main(String[] args) {
		MinaServer.start(5000, "UTF-8", "\n", "\n", new OnLineListener() {
			@Override
			public void on(long userId, String sn) {
				System.out.println("on " + userId + " " + sn);
				MinaServer.sendMsg(sn, "hello " + sn);
			}

			@Override
			public void down(long userId, String sn) {
				System.out.println("down " + userId + " " + sn);
			}
		});
	}

}
