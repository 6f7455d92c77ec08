/*
 * Receives each file list Intent just before its activity is started.
 */
package net.zenvalin.android.client.common;

import android.content.Intent;

public interface IntentCallback {
	void onIntent(Intent anIntent);
}
