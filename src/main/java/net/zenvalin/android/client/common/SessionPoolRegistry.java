/*
 * Keeps up to five SessionPool objects keyed by session id: a Hashtable for lookup and a list in
 * insertion order for eviction. Every change runs under one lock, and pools dropped by add are
 * closed.
 */
package net.zenvalin.android.client.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/*
 * manage a list of named (by session id) SessionPool
 */
public class SessionPoolRegistry {

	static SessionPoolRegistry instance = new SessionPoolRegistry();

	public static SessionPoolRegistry getInstance() {
		return instance;
	}

	Object lock = new Object();
	ArrayList poolList = new ArrayList();
	Hashtable poolMap = new Hashtable();

	/*
	 * remove named mgr from registery
	 */
	public SessionPool remove(String sessionId) {
		// Hashtable.remove throws NullPointerException on a null key, so null is answered
		// directly.
		if (sessionId == null) {
			return null;
		}
		synchronized (lock) {
			SessionPool sessionMgr = (SessionPool) poolMap.remove(sessionId);
			if (sessionMgr != null) {
				poolList.remove(sessionMgr);
			}
			return sessionMgr;
		}

	}

	/**
	 * Trims each pool to keep; keep 0 or less releases every session and also forgets all pools
	 * without closing them.
	 */
	public void shrink(int keep) {
		if (keep < 0) {
			keep = 0;
		}
		synchronized (lock) {

			for (Iterator iter = poolList.iterator(); iter.hasNext();) {
				SessionPool sessionMgr = (SessionPool) iter.next();
				if (sessionMgr != null) {
					sessionMgr.trim(keep);
				}
			}

			if (keep <= 0) {
				poolMap.clear();
				poolList.clear();
			}

		}
	}

	/*
	 * add session mgr to registry and remove old (overflow) and existing entry
	 * with same session id
	 */
	public void add(SessionPool sessionMgr) {
		if (sessionMgr == null) {
			return;
		}
		synchronized (lock) {
			SessionPool existing = (SessionPool) poolMap.put(
					sessionMgr.getSessionId(), sessionMgr);
			if (existing != null) {
				if (existing != sessionMgr) {
					poolList.remove(existing);
					poolList.add(sessionMgr);
					existing.close();
				}
			} else {
				poolList.add(sessionMgr);
				if (poolList.size() > 5) // keep at most five pools
				{
					SessionPool removed = (SessionPool) poolList.remove(0);
					if (removed != null) {
						poolMap.remove(removed.getSessionId());
						removed.close();
					}
				}

			}
		}

	}

	public void clear() {
		// Same as shrink(0).
		shrink(0);
	}
}
