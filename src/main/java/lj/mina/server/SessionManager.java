/*
 * Process-wide registry of registered server sessions, keyed by IoSession.hashCode. MyIoHandler
 * adds an entry on registration and removes it on close, and MinaServer looks sessions up by sn,
 * user id or user type. Every lookup is a linear scan of the table, and the list lookups return
 * null rather than an empty list when nothing matches.
 */
package lj.mina.server;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.mina.core.session.IoSession;

public class SessionManager {
	private SessionManager() {
	}

	private static SessionManager sm = null;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized SessionManager getInstance() {
		if (sm == null) {
			sm = new SessionManager();
		}
		return sm;
	}

	/**
	 * Hashtable synchronizes each single call, but a scan combined with later reads is not atomic.
	 */
	private Hashtable<Long, KeySession> isHt = new Hashtable<Long, KeySession>();

	/**
	 * 连接标识符和业务标识符存入到SessionManager中
	 * 
	 * @param key
	 * @param ks
	 */
	public void addSession(long key, KeySession ks) {
		// An existing entry under the same key is replaced.
		isHt.put(key, ks);
	}

	/**
	 * key为：IoSession.hashCode()
	 * 
	 * @param key
	 */
	public void removeSession(long key) {
		// Removing a key that is absent does nothing.
		isHt.remove(key);
	}

	public KeySession getKs(long key) {
		return isHt.get(key);
	}

	public IoSession getIs(long key) {
		KeySession ks = isHt.get(key);
		if (ks != null) {
			return ks.is;
		}
		return null;
	}

	/**
	 * Returns the internal table itself, so changes made through it affect the registry.
	 */
	public Hashtable<Long, KeySession> getKsHt() {
		return isHt;
	}

	/**
	 * Returns null when no entry matches. Callers in MinaServer check for null before iterating.
	 */
	public ArrayList<IoSession> getIsByUserId(long userId) {
		ArrayList<IoSession> isList = null;
		// Hashtable key enumerations are not fail-fast, so an entry removed during the scan makes
		// get return null, which is skipped.
		Enumeration<Long> isKeyE = isHt.keys();
		while (isKeyE.hasMoreElements()) {
			long key = isKeyE.nextElement();
			KeySession ks = isHt.get(key);
			if (ks != null && ks.userId == userId) {
				if (isList == null) {
					isList = new ArrayList<IoSession>();
				}
				isList.add(ks.is);
			}
		}
		return isList;
	}

	/**
	 * Returns the first match in table order. If two sessions share an sn, which one is returned
	 * is unspecified.
	 */
	public IoSession getIsBySn(String sn) {
		Enumeration<Long> isKeyE = isHt.keys();
		while (isKeyE.hasMoreElements()) {
			long key = isKeyE.nextElement();
			KeySession ks = isHt.get(key);
			if (ks != null && ks.sn.equals(sn)) {
				return ks.is;
			}
		}
		return null;
	}

	/**
	 * Requires both the user id and the sn to match and returns the first such session.
	 */
	public IoSession getIsByUserIdAndSn(long userId, String sn) {
		Enumeration<Long> isKeyE = isHt.keys();
		while (isKeyE.hasMoreElements()) {
			long key = isKeyE.nextElement();
			KeySession ks = isHt.get(key);
			if (ks != null && ks.userId == userId && sn.equals(ks.sn)) {
				return ks.is;
			}
		}
		return null;
	}

	/**
	 * Adds a user type match to the checks in getIsByUserIdAndSn.
	 */
	public IoSession getIsByUserIdAndSnAndUserType(long userId, String sn, int userType) {
		Enumeration<Long> isKeyE = isHt.keys();
		while (isKeyE.hasMoreElements()) {
			long key = isKeyE.nextElement();
			KeySession ks = isHt.get(key);
			if (ks != null && ks.userId == userId && sn.equals(ks.sn) && ks.userType == userType) {
				return ks.is;
			}
		}
		return null;
	}

	/**
	 * Collects every session of one user that has the given type, or returns null.
	 */
	public ArrayList<IoSession> getIsByUserIdAndUserType(long userId, int userType) {
		ArrayList<IoSession> isList = null;
		Enumeration<Long> isKeyE = isHt.keys();
		while (isKeyE.hasMoreElements()) {
			long key = isKeyE.nextElement();
			KeySession ks = isHt.get(key);
			if (ks != null && ks.userId == userId && ks.userType == userType) {
				if (isList == null) {
					isList = new ArrayList<IoSession>();
				}
				isList.add(ks.is);
			}
		}
		return isList;
	}

	/**
	 * Collects every session of the type across all users, or returns null.
	 */
	public ArrayList<IoSession> getIsByUserType(int userType) {
		ArrayList<IoSession> isList = null;
		Enumeration<Long> isKeyE = isHt.keys();
		while (isKeyE.hasMoreElements()) {
			long key = isKeyE.nextElement();
			KeySession ks = isHt.get(key);
			if (ks != null && ks.userType == userType) {
				if (isList == null) {
					isList = new ArrayList<IoSession>();
				}
				isList.add(ks.is);
			}
		}
		return isList;
	}
}
