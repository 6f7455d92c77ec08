/*
 * Send screen stages; handlers move to CONNECT or back to SCAN but never leave FINISH.
 */
package net.zenvalin.android.client.view;

enum SendStep { 
	SCAN,
	CONNECT,
	SEND,
	FINISH,
}
