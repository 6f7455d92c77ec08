/*
 * Runnable that makes the owning loader call its callback's onClear hook, if a callback is set.
 */
package net.zenvalin.android.client.common;

class ClearLoaderTask implements Runnable
{
    final ImageRequestQueue loader;

    ClearLoaderTask(ImageRequestQueue owner) {
        this.loader = owner;
    }

    @Override
    public void run() {
        loader.owner.clearCallback();
    }

}
