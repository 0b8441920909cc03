/*
 * Demo that connects to the first argument's address or a default, prints each received line for
 * ten seconds, then disconnects.
 */
package lj.mina.client;

public class Test {
	public static void main(String[] args) {
		MinaClient minaClient = new MinaClient(args.length > 0 ? args[0] : "203.0.113.10", 5000, 30000, "UTF-8", "\n",
				"\n", "sn123", true, 1, 0,
				new AnalyzeHelper() {
					@Override
					public void analyze(String dataStr) {
						System.out.println(dataStr);
					}
				});
		minaClient.connect();

		try {
			Thread.sleep(10 * 1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		minaClient.disconnect();
	}

}
