/*
 * Backs a ListView with one mixed list that holds both Wi-Fi ScanResult entries and Wi-Fi Direct
 * WifiP2pDevice entries. Each setter removes every entry of its own type and appends the new
 * collection, so the two kinds coexist and the kind set last ends up after the other. Rows show
 * the decoded SSID or the peer's string form. A click either joins the tapped hotspot or starts a
 * push-button Wi-Fi Direct connection through the activity. Clicks reach this object only after
 * attachToListView has registered it as both the adapter and the listener.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.WifiHelper;

/** List adapter for nearby Wi-Fi hotspots and Wi-Fi Direct peers. */
class NearDeviceAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	final SFLNearDevSendActivity activity;
	LayoutInflater inflater = null;
	/**
	 * Raw list shared by both entry kinds; the setters and removers lock on it while changing it.
	 */
	List items = new LinkedList();

	NearDeviceAdapter(SFLNearDevSendActivity activity) {
		super();
		this.activity = activity;
		// Used by getView to inflate a new row cell when the list view has none to recycle.
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Empties both kinds at once and does not notify, so the caller must call notifyDataSetChanged
	 * for the view to update.
	 */
	@SuppressLint("NewApi")
	void clearItems() {
		items.clear();
	}

	public void attachToListView(ListView view) {
		if (view != null) {
			view.setAdapter(this);
			view.setOnItemClickListener(this);
			view.setOnItemLongClickListener(this);
		}
	}

	/**
	 * Replaces only the scan-result entries and leaves peers in place; a null collection just
	 * removes the old scan results. Passing notify false lets a caller apply several changes
	 * before a single notifyDataSetChanged.
	 */
	public void setScanResults(Collection collection, boolean notify) {
		// removeScanResults takes the lock on its own, so removing and adding are two separately
		// locked steps.
		removeScanResults();
		synchronized (items) {
			if (collection != null) {
				items.addAll(collection);
			}
		}
		if (notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Steps i back after each removal because remove(i) shifts the next element into slot i. With
	 * [A, S1, S2, B], removing S1 at i=1 moves S2 to index 1, and the rewind to 0 followed by i++
	 * checks index 1 again.
	 */
	public void removeScanResults() {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				if (item != null && item instanceof android.net.wifi.ScanResult) {
					items.remove(i);
					i = i - 1;
				}
			}
		}
	}

	/**
	 * Same as setScanResults, but it replaces the WifiP2pDevice entries and keeps the scan
	 * results.
	 */
	public void setP2pDevices(Collection collection, boolean notify) {
		removeP2pDevices();
		synchronized (items) {
			if (collection != null) { 
				items.addAll(collection);
			}
		}
		if (notify) { 
			notifyDataSetChanged();
		}
	}

	/**
	 * Uses the same index rewind as removeScanResults so that adjacent peers are all removed.
	 */
	public void removeP2pDevices() {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Object item = items.get(i);
				if (item != null && item instanceof WifiP2pDevice) {
					items.remove(i);
					i = i - 1;
				}
			}
		}
	}

	// Adapter methods

	@Override
	public int getCount() { 
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		// A position outside the list returns null instead of throwing.
		if (items != null && position >= 0 && position < items.size()) {
			result = items.get(position);
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an entry's id changes whenever an earlier entry is removed.
		return position;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup vg) {
		// A recycled row is reused, and every branch below rewrites the name text so the row does
		// not keep text from its previous entry.
		View result = convertView;
		if (result == null) {
			result = inflater.inflate(R.layout.sflneardevsenddevlistcell, vg, false);
		}

		Object item = null;
		if (items != null && position >= 0 && position < items.size()) {
			item = items.get(position);
		}

		if (item == null) {
			TextView txtview = (TextView)result.findViewById(R.id.sflneardevsenddevlistcell_devtype);
			txtview.setTextColor(0xFF111111);
			txtview.setText("");
			txtview = (TextView)result.findViewById(R.id.sflneardevsenddevlistcell_devname);
			txtview.setTextColor(0xFF111111);
			txtview.setText("");

		} else if (item instanceof ScanResult) {
			activity.getResources();
			ScanResult scanResult = (android.net.wifi.ScanResult)item;

			TextView txtview = (TextView)result.findViewById(R.id.sflneardevsenddevlistcell_devname);
			txtview.setTextColor(0xFF111111);
			txtview.setText(WifiHelper.decodeSsid(scanResult.SSID));


		} else if (Build.VERSION.SDK_INT >= 14 && item instanceof WifiP2pDevice) {
			activity.getResources();
			WifiP2pDevice scanResult = (WifiP2pDevice)item;

			TextView txtview = (TextView)result.findViewById(R.id.sflneardevsenddevlistcell_devname);
			txtview.setTextColor(0xFF111111);
			// Shows the device's toString text, not a dedicated name field.
			txtview.setText(scanResult.toString());

		} else {
			activity.getResources();

			TextView txtview = (TextView)result.findViewById(R.id.sflneardevsenddevlistcell_devname);
			txtview.setTextColor(0xFF111111);
			txtview.setText("");
		}

		return result;
	}

	/**
	 * For a scan result with a non-empty SSID, it removes the configured network for the SSID the
	 * helper reports as connected, then tries to join the tapped SSID. On success it records the
	 * SSID, moves the stage to CONNECT and starts the scan task; on failure it restarts Wi-Fi. For
	 * a peer, it builds a WifiP2pConfig with the peer's address, hands it to connectToPeer and
	 * then marks a connection pending.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onItemClick(AdapterView vg, View view, int position, long id) {
		Object item = null;
		if (items != null && position >= 0 && position < items.size()) {
			item = items.get(position);
			if (item != null && item instanceof android.net.wifi.ScanResult) {
				if (activity.peerConnector != null) {
					String ssid = ((android.net.wifi.ScanResult)item).SSID;
					if (ssid != null && !ssid.isEmpty()) {
						activity.peerConnector.removeConfiguredNetwork(
								activity.peerConnector.getConnectedSsid());
						if (activity.peerConnector.connectToNetwork(ssid, null)) { 
							activity.ssid = ssid;
							// FINISH is never overwritten here: a tap after finishing still joins
							// and scans but leaves the stage alone.
							if (activity.stage != SendStep.FINISH) {
								activity.stage = SendStep.CONNECT;
								activity.refreshUi();
							}
							activity.startScanTask(true, "", activity.peerConnector);
						}
						else {
							activity.peerConnector.restartWifi();
						}
					}
				}

			} else if (item != null && item instanceof WifiP2pDevice) {
				if (activity.wifiP2pManager != null) {
					selectedDevice = (WifiP2pDevice)item;
					WifiP2pConfig config = new WifiP2pConfig();
					config.deviceAddress = ((WifiP2pDevice)item).deviceAddress;
					// PBC selects push-button WPS setup, so no PIN is used.
					config.wps.setup = WpsInfo.PBC;
					activity.connectToPeer(config);
					activity.connectPending = true;
				}
			}
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean onItemLongClick(AdapterView vg, View view, int position, long id) {
		boolean result = false;
		if (items != null && position >= 0) {
			items.size();
		}
		return result;
	}

	private WifiP2pDevice selectedDevice = null;
}
