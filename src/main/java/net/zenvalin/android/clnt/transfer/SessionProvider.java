package net.zenvalin.android.clnt.transfer;

import android.content.Context;

import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.http.ResultHolder;

/**
 * Callbacks a host supplies: its context and a session for an entry.
 */

public interface SessionProvider
{
    /** @return the host context. */
    Context getContext();

    /** Resolves a session for the given entry. */
    Session resolveEntry(String szLclPath, String szEntryPath, ResultHolder rslRef, CancelCallback cancelCallback );
}
