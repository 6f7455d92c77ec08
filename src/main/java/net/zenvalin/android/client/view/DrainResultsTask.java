/*
 * Empties the owner's pendingResults queue on handler8, unpacking each long into a subtask id and
 * result code for SendTaskCache.recordResult, and returns once poll finds the queue empty.
 */
package net.zenvalin.android.client.view;

class DrainResultsTask implements Runnable {
    final SendTaskCache owner;


    DrainResultsTask(SendTaskCache owner)
    {
        this.owner = owner;
    }


    public void run()
    {
        while (true)
        {
            Long l = (Long)this.owner.pendingResults.poll();
            if (null == l)
                return;

            // high 32 bits hold the result code, low 32 bits the subtask id
            long value = l;
            int code    = (int)(value >>> 32);
            int taskId  = (int)(value & 0xFFFFFFFF);
            this.owner.recordResult(taskId, code);
        }
    }

}
