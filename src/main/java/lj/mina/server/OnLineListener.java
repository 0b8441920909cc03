/*
 * Server callbacks: on runs when a session registers an sn and user id, and down runs when a
 * registered session closes.
 */
package lj.mina.server;

public interface OnLineListener {
	void on(long userId, String sn);

	void down(long userId, String sn);
}
