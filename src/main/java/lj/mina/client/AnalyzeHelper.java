/*
 * Callback that receives each decoded text line the client reads from the server.
 */
package lj.mina.client;

public abstract class AnalyzeHelper {
	public abstract void analyze(String dataStr);
}
