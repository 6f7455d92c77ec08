/*
 * On/off flag whose changes are synchronized on the instance.
 */
package net.zenvalin.android.conn;

class SwitchFlag {

	protected boolean active = false;

	public synchronized void activate() {
		this.active = true;
	}
	
	public synchronized void deactivate() {
		this.active = false;
	}
}
