/*
 * Answers connectivity queries by asking the wrapped ConnectionManager whether its own service
 * field is online.
 */
package net.zenvalin.android.conn;

import net.zenvalin.store.Connectivity;

public class ConnectedStateCheck implements Connectivity {

    final ConnectionManager service;

    protected ConnectedStateCheck(ConnectionManager manager) {
        service = manager;
    }

    @Override
    public boolean isConnected() {
        return service.isOnline(service.service);
    }
}
