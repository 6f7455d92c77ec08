/*
 * Holder for a status text, count, time and enabled flag, which start out empty, zero, zero and
 * enabled.
 */
package net.zenvalin.android.client.view;

class StatusInfo {
  public String text;
  public int count;
  public long time;
  public boolean enabled;

  StatusInfo() {
    text = "";
    count = 0;
    time = 0L;
    enabled = true;
    return;
  }
}
