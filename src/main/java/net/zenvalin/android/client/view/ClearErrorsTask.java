/*
 * Empties the owning SendTaskCache's error and cancel lists, taking each list's own lock as its
 * other readers and writers do; SendTaskCache.flushResults posts it to handler8 ahead of the
 * refill.
 */
package net.zenvalin.android.client.view;

import java.util.List;

class ClearErrorsTask implements Runnable
{
    final SendTaskCache owner;


    ClearErrorsTask(SendTaskCache owner)
    {
        this.owner = owner;
    }


    public void run()
    {
        List e;

        e = owner.errorList;
        synchronized (e)
        {
            System.out.println("$$$$$$$$$$$$$$$$$$$$$$$ clear errList");
            e.clear();
        }

        e = owner.canceledList;
        synchronized (e)
        {
            e.clear();
        }
    }
}
