package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.IPTPFileSvrService;

/**
 * Holds the file service interface that a ServiceBinderConnection binds; a thread waiting for the
 * binding waits on bindLock.
 */
class ServiceHolder
{
	final Object bindLock = new Object();

	IPTPFileSvrService binder;
}
