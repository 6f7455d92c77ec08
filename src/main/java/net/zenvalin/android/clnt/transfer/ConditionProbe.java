/*
 * Answers cancel queries for a SendNearFileWork from two sources. Its listener's cancelled state
 * is checked first; then, only for a positive taskId, the short flag that ExternalStorage keeps
 * under that id.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.client.common.ExternalStorage;

class ConditionProbe implements CancelCallback {
    final SendNearFileWork owner;

    ConditionProbe(SendNearFileWork work) {
        owner = work;
    }

    @Override
    public boolean isCancelled3() {
        if (owner.listener != null && owner.listener.isCancelled()) {
            return true;
        }
        // Ids of zero or below skip the storage lookup and count as not cancelled; the cast to
        // short keeps only the low 16 bits, so 65537 reads the flag of id 1.
        if (owner.taskId > 0) {
            return ExternalStorage.getInstance().isShortFlagSet((short) owner.taskId);
        }
        return false;
    }

    /**
     * Does nothing: neither the listener's state nor the stored flag is reset here.
     */
    @Override
    public void clearCancel() {
    }
}
