/*
 * Pools Session objects that share one host, port and session id in a bounded blocking queue.
 * refill and refillAll create sessions up to capacity, take lends them with timed waits, giveBack
 * returns them, trim releases connections and close drains everything. available counts every
 * session of the pool, lent ones included, while the queue holds only idle ones. Bookkeeping runs
 * under lock, but the blocking poll and put run outside it so a waiting taker doesn't block
 * giveBack.
 */
package net.zenvalin.android.client.common;

import app.archive.IoUtils;
import app.archive.TextUtil;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// manage a pool of sessions, up to the pool capacity;
// sessions are taken from the pool and given back to it


public class SessionPool {
	/**
	 * The host that new sessions are initialised with.
	 */
	private String key = "";
	private int port = 0;
	private String sessionId = "";
	/**
	 * refill stores its userId argument here and its password argument in group, matching the
	 * order used in Session.init, so giveBack's checks line up.
	 */
	private String password = "";
	private String group = "";
	private int sessionStatus = -1;
	
	private int available = 0; // number of sessions created for this pool
	private int capacity = 0;
	private Object lock = new Object();
	boolean closed = false;
	ArrayBlockingQueue queue = null;

	public SessionPool(int pccount) {
		// Only a negative count becomes 1; zero gives a pool that never creates sessions.
		if (pccount < 0) {
			pccount = 1;
		}
		capacity = pccount;
		// The bound is capacity + 2, e.g. 6 for a pool of 4.
		queue = new ArrayBlockingQueue(capacity + 2);
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public Session take(StopCheck check ) {
		int len;
		int flushed;
		Session inst;
		synchronized (lock) {

			// Returns null when closed or when no session was ever created.
			if (closed ||  available <= 0) {
				return null;
			}
			
			len = queue.size();
			flushed = 0;

			// rotate the queue until a session marked in use is at the head
			if (len > 0) {
				// At most len + 1 moves; e.g. [A, B in use] becomes [B, A], so the later poll
				// lends a session marked in use first when there is one.
				do {
					inst = (Session) queue.peek();
					if (inst == null || inst.isInUse()) {
						break;
					}
					inst = (Session)queue.poll();
					if (inst != null) {
						queue.add(inst);
					}
				} while (flushed++ < len);
			} else {
				// With an empty queue, one session is created lazily if under capacity and counted
				// in available although it is lent out at once.
				if (available < capacity) {
					inst = new Session();
					inst.init(this.key, this.port, this.sessionId, 
							"", this.password, this.group, this.sessionStatus);
					try {
						if (queue.add(inst)) {
							available++;
						}
						else {
							inst.release();
						}
					} catch (Exception e) {
						inst.release();
					}
				}
				if (available <= 0) {
					return null;
				}

			}
		}
		
		try {
			if (check != null) {
				inst = null;
				flushed = 0;
				do {
		
					if (check.isStopped()) {
						break;
					}
					// 30000/60 gives 500 ms per try, so up to 60 tries make about 30 s, with the
					// stop check run between tries.
					inst = (Session) queue.poll( 30000/60, TimeUnit.MILLISECONDS );
					
					// keep trying until stopped, a session is obtained
					// or the tries run out
				} while (++flushed < 60 && inst == null);
			} 
			else
			{
				// Without a stop check, one wait of up to 30 s.
				inst = (Session) queue.poll( 30000, TimeUnit.MILLISECONDS );
			}
			
			if (inst == null)
			{
				IoUtils.reportMessage ("####### session poll time out....");
			}
		}
		catch ( Exception e )
		{
			// An interrupt or any other failure while waiting yields null.
			inst = null;
			e.printStackTrace();
		}
		
		return inst;
	}

	/**
	 * Releases every session after the first keep marked in use, lent-out state aside; e.g. keep 1
	 * on [A idle, B in use, C in use] leaves A, keeps B and releases C. All are queued again.
	 */
	public void trim (int keep) {

		Session inst;
		int len;
		synchronized (lock) {
			len = queue.size();

			// just to make sure do not keep an endless loop
			int flushed = 0;
			int kept = 0;

			// keep up to 'keep' sessions marked in use, release the others
			// (released sessions stay queued)
			while (flushed++ < len) {
				inst = (Session)queue.poll();
				if (inst == null) {
					break;
				}
				if (kept >= keep) {
					inst.release();
				} else
					if (inst.isInUse()) {
						kept++;
					}

				queue.add(inst);
			}
		}
	}
	
	public void giveBack(Session inst) {
		if (inst != null) {
			synchronized (lock) {
				// Once closed, returned sessions are released and dropped.
				if (closed) {
					IoUtils.reportMessage(" ######### returnToMgr closeed");
					inst.release();
					return;
				}

				// A session made under other parameters is released, then re-initialised and
				// queued only if the queue holds fewer than available.
				if (!this.key.equals(inst.getHost())
						|| this.port != inst.getPort()
						|| !this.sessionId.equals(inst.getSessionId())
						|| !this.password.equals(inst.getPassword())) {

					IoUtils.reportMessage(" ######### returnToMgr abandon Session");
					inst.release();
					if (queue.size() >= available) {
						return;
					}

					// refresh session
					inst.init(this.key, this.port, this.sessionId, "",
							this.password, this.group, this.sessionStatus);
				} else if (queue.size() >= available) {
					inst.release();
					return;
				}

			}
			try {
				// put blocks when the queue is full; if it fails, the session is released and no
				// longer counted.
				queue.put(inst);
				
			} catch (Exception ignor) {
				IoUtils.reportMessage(" ######### returnToMgr fainto return  Session");
				inst.release();
				synchronized (lock) {
					if (available > 0)
						available--;
				}
			}
		}

	}

	/**
	 * Returns true when the pool has at least one session afterwards.
	 */
	public boolean refill(String host, int port, String sessionId, String userId,
			String password, int status, boolean flushFirst) {
		synchronized (lock) {
			
			host = TextUtil.nonNullOrDefault(host, "", true);
			userId= TextUtil.nonNullOrDefault(userId, "", false);
			password = TextUtil.nonNullOrDefault(password, "", false);
			sessionId = TextUtil.nonNullOrDefault(sessionId, "", true);
			
			
			// Any change of host, port, session id or stored user id drains and releases every
			// idle session and resets the parameters.
			if (!this.key.equals(host) || this.port != port
					|| !this.sessionId.equals(sessionId)
					|| !this.password.equals(userId)) {

				// if host port or password or whatever has changed, drain it
				// all, rather than just flushing
				IoUtils.reportMessage("###########sessionMgr Refill");

				Session inst;

				do {
					inst = (Session) queue.poll();
					if (inst != null) {
						inst.release();
					} else {
						// Runs once the queue is empty, so the new parameters apply only after
						// every old session is gone.
						closed = false;
						available = 0;
						this.key = host;
						this.port = port;
						this.password = userId;
						this.group = password;
						this.sessionStatus=status;
						this.sessionId = sessionId;
						break;
					}
				} while (true);
			} else if (flushFirst) {
				// Counts only idle sessions; e.g. capacity 4 with 3 queued and 1 lent gives 3, one
				// new session is added, and the lent one is released on its return since the queue
				// then holds 4.
				available = queue.size();
			}
			// Tops up to capacity; an add failure stops the loop.
			while (available < capacity) {
				Session inst = new Session();
				inst.init(host, port, sessionId,
						"", userId, password,status);
				try {
					if (queue.add(inst)) {
						available++;
					}
					else {
						inst.release();
					}
				} catch (Exception ignor) {
					inst.release();
					break;
				}
			}

			return available > 0;
		}
	}

	public void close() {
		Session inst;

		synchronized (lock) {
			// Makes take return null and giveBack release; lent sessions are released when given
			// back.
			closed = true;

			do {
				inst = (Session) queue.poll();
				if (inst != null) {
					inst.release();
				} else {
					available = 0;
					break;
				}

			} while (true);
		}

	}

	public boolean isClosed() {
		synchronized (lock) {
			return closed;
		}
	}
	
	/**
	 * Reopens the pool and recounts available from the idle sessions only, then tops up with the
	 * stored parameters; lent sessions are released on return once the queue is full.
	 */
	public boolean refillAll() {
		synchronized (lock) {
		
			IoUtils.reportMessage("###########sessionMgr Refill");
			closed = false;
			available = queue.size();
		
			while (available < capacity) {
				Session inst = new Session();
				inst.init(key, port, sessionId,
						"", password, group, sessionStatus);
				try {
					if (queue.add(inst)) {
						available++;
					}
					else {
						inst.release();
					}
				} catch (Exception ignor) {
					inst.release();
					break;
				}
			}

			return available > 0;
		}
	}

}
