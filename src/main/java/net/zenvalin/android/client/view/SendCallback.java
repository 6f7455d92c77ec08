/*
 * Receives transfer events from TransferJob instances and mirrors them into the activity: task
 * loader rows, send state, stage and the pending-id tracker. Most events first post the reset task
 * to dismiss the connecting dialog on the UI thread. matchesSession finds the gateway address of
 * the hotspot the activity chose, restarting Wi-Fi and rejoining when the current connection does
 * not match. Because it sleeps in loops, it has to run off the UI thread. isCancelled becomes true
 * once the stage reaches FINISH, and every waiting loop polls it.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.WifiInfo;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.WifiHelper;
import net.zenvalin.android.clnt.transfer.TransferCallback;
import net.zenvalin.android.clnt.transfer.WorkOutcome;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.StringHolder;

class SendCallback implements TransferCallback {

	final SFLNearDevSendActivity activity;
	/**
	 * Prebuilt runnables, posted repeatedly, that show or dismiss the connecting dialog.
	 */
	Runnable refreshTask = null;
	Runnable resetTask = null;

	SendCallback(SFLNearDevSendActivity activity) { 
		this.activity = activity;
		refreshTask = new UiRefreshTask(this);
		resetTask = new UiResetTask(this);
	}

	/**
	 * Called when a send request has ended.
	 *
	 * @param reqId the request id
	 * @param sent the number of items sent
	 * @param total the number of items requested
	 * @param cursor passed on to the task list
	 * @param progress passed on to the task list
	 * @param result the result code
	 * @param transfer the transfer state
	 */
	@Override
	public void notifyProgress(int reqId, int sent, int total, int cursor, int progress, ResultCode result, DownloadManager transfer) {
		activity.runOnUiThread(resetTask);
		activity.taskLoader.setResult(reqId, 0, result, true, sent, total, cursor, progress);
		// Counts as done only when at least one item was sent and the sent count reaches the
		// total: 3 of 3 gives SENDDONE, while 2 of 3 or 0 of 0 gives SENDSTOP.
		boolean done = sent > 0 && sent >= total;
		activity.sendState = done ? SendState.SENDDONE : SendState.SENDSTOP;
		activity.refreshUi();
		// An invalid-device result sends the screen back to scanning unless it has finished; the
		// second refreshUi shows the new stage.
		if (ResultCode.MRET_ERR_INVALID_DEVICE == result) {
			if (activity.stage != SendStep.FINISH) {
				activity.stage = SendStep.SCAN;
			}
		}
		activity.refreshUi();
	}

	@Override
	public void setResult(int queueId, WorkOutcome error) {
		// Selects pager page 1 for ERROR, page 2 for CANCEL and page 0 for any other outcome,
		// including null.
		if (activity.subTaskPager != null) {
			if (WorkOutcome.ERROR == error) {
				activity.subTaskPager.setCurrentItem(1);
			}
			else if (WorkOutcome.CANCEL == error) {
				activity.subTaskPager.setCurrentItem(2);
			}
			else {
				activity.subTaskPager.setCurrentItem(0);
			}
		}
	}

	@Override
	public boolean isCancelled() { 
		boolean result = false;
		if (activity.stage == SendStep.FINISH) {
			activity.runOnUiThread(resetTask);
			result = true;
		}
		return result;
	}

	@Override
	public boolean checkResult(int reqId, int queueId, ResultCode error, DownloadManager transfer) {
		activity.runOnUiThread(resetTask);
		// Records the final code for one queue entry with zero counts, then reports the request id
		// to the tracker as ended with success true whatever the code.
		activity.taskLoader.setResult(reqId, queueId, error, false, 0, 0, 0, 0);
		activity.fileSendHelper.removeActiveId(reqId, true);
		return true;
	}

	@Override
	public boolean startTransfer(int reqId, int queueId, String fileName, int fileIndex, int fileCount,
			long fileSize, DownloadManager transfer) {
		activity.runOnUiThread(resetTask);
		activity.taskLoader.setProgress(reqId, queueId, fileName, fileIndex, fileCount, fileSize);
		// Registering the id starts the tracker's polling. The send state changes, and the UI
		// refreshes, only on the first move into SENDING.
		activity.fileSendHelper.addActiveId(reqId);
		if (activity.sendState != SendState.SENDING) {
			activity.sendState = SendState.SENDING;
			activity.refreshUi();
		}
		return true;
	}

	@Override
	public boolean startReceive(int reqId, String name, int type, boolean isDir, String path,
			String target, int count, long size, DownloadManager transfer) {
		activity.runOnUiThread(resetTask);
		// Adds a loader row for the incoming item, then moves into SENDING the same way as
		// startTransfer.
		activity.taskLoader.addItem(reqId, name, type, isDir, path, target, count, size, transfer);
		if (activity.sendState != SendState.SENDING) {
			activity.sendState = SendState.SENDING;
			activity.refreshUi();
		}
		return true;
	}

	@Override
	public boolean matchesSession(StringHolder gateway, IntHolder port) { 
		boolean found = false;
		if (isCancelled()) {
			try { Thread.sleep(1500); } catch (Exception ex) { }
		} else {
			activity.runOnUiThread(refreshTask);
			WifiHelper conn = activity.peerConnector;
			if (conn != null) { 
				String connectedSsid = conn.getConnectedSsid();
				WifiInfo info = conn.getConnectionInfo();

				// Fast path: the helper's SSID equals the Wi-Fi info SSID with its surrounding
				// quote characters trimmed, so a reported "\"abc\"" compares as abc.
				if (connectedSsid != null && !connectedSsid.isEmpty() && info != null && conn.isWifiEnabled() 
						&& connectedSsid.equals(TextUtil.trimChar(info.getSSID(), '"'))) {
					System.out.println(">>>>>>>>>>>>>>> 2. Connected SSID : " 
							+ connectedSsid + ", " + activity.ssid + ", wifiinfo : " + (info == null ? "-" : info.getSSID()));
					String gatewayAddr = conn.getGatewayAddress();
					if (gatewayAddr != null && !gatewayAddr.isEmpty() && !gatewayAddr.startsWith("0.0")) { 
						if (gateway != null) {
							gateway.text = gatewayAddr;
						}
						if (port != null) {
							port.count = activity.pendingCount;
						}
						found = true;
					}

				} else {
					System.out.println(">>>>>>>>>>>>>>> 1. Connected SSID : " 
							+ connectedSsid + ", " + activity.ssid + ", wifiinfo : " + (info == null ? "-" : info.getSSID()));
					// The rejoin path runs only when the activity has chosen an SSID; otherwise
					// the result stays false.
					if (activity.ssid != null && !activity.ssid.isEmpty()) {

						if (info != null) {
							TextUtil.trimChar(info.getSSID(), '"');
						}

						// Restart Wi-Fi: wait for it to go off, then for it to come back on
						conn.setWifiEnabled(false);
						// Each of the two waits polls up to 10 times with 1.5 s sleeps, about 15 s
						// at most, and carries on even if the Wi-Fi state never changes.
						for (int i = 0, ival = 10; i < ival; i++) {
							if (isCancelled()) {
								return found;
							}
							try {
								if (conn.isWifiEnabled()) {
									Thread.sleep(1500);
								} else {
									break;
								}
							} catch (Exception ex) { }
						}
						conn.setWifiEnabled(true);
						for (int i = 0, ival = 10; i < ival; i++) {
							if (isCancelled()) {
								return found;
							}
							try {
								if (!conn.isWifiEnabled()) {
									Thread.sleep(1500);
								} else {
									break;
								}
							} catch (Exception ex) { }
						}

						// Makes up to 11 join attempts (i from 0 to 10) with 1.5 s between
						// failures, and returns false after the eleventh failure. After one
						// successful join the body always returns, so it never joins twice.
						for (int i = 0, ival = 10; !isCancelled(); i++) {
							if (!conn.connectToNetwork(activity.ssid, null)) {
								if (i < ival) {
									try { Thread.sleep(1500); } catch (Exception ex) { }
									continue;
								}
								return found;
							}

							try { Thread.sleep(1000); } catch (Exception ex) { }
							conn.getConnectedSsid();
							String gatewayAddr = "";
							int j = 0;
							// Wait until the joined network reports a usable gateway address
							while (!isCancelled()) {
								String ssid2 = conn.getConnectedSsid();
								WifiInfo info2 = conn.getConnectionInfo();

								if (ssid2 != null && !ssid2.isEmpty() && info2 != null 
										&& conn.isWifiEnabled() && ssid2.equals(TextUtil.trimChar(info2.getSSID(), '"'))) {
									if (!conn.isWifiConnected()) {
										j = j + 1;
										boolean ready = false;
										if ((j % 2) == 0) {
											gatewayAddr = conn.getGatewayAddress();
											ready = (gatewayAddr != null && !gatewayAddr.isEmpty() && !gatewayAddr.startsWith("0.0"))
													|| j > 20;
										}
										if (!ready) {
											try { Thread.sleep(1500); } catch (Exception ex) { }
											continue;
										}
									}
									else {
										// Once connected, the gateway is read straight away
										// without further waiting.
										gatewayAddr = conn.getGatewayAddress();
									}
								}
								else if (j <= 5) {
									j = j + 1;
									try { Thread.sleep(1500); } catch (Exception ex) { }
									continue;
								}

								// The same usable-gateway test as the fast path. The loop returns
								// after the first pass that gets this far, whatever the result.
								if (gatewayAddr != null && !gatewayAddr.isEmpty() && !gatewayAddr.startsWith("0.0")) {
									if (gateway != null) {
										gateway.text = gatewayAddr;
									}
									if (port != null) {
										port.count = activity.pendingCount;
									}
									found = true;
								}
								return found;
							}
							return found;
						}
					}
				}
			}
		}
		return found;
	}
}
