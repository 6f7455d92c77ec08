package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.UserInfo;

/**
 * The recipients picked on the send-file screen, one row per user, each user at most once.
 */
class SendFileListAdapter extends BaseAdapter {

	final SFLSendFileActivity activity;
	final List<UserInfo> users = new ArrayList<UserInfo>();
	private final LayoutInflater inflater;
	private ListView listView = null;

	SendFileListAdapter(SFLSendFileActivity activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	void bindListView(ListView listView) {
		this.listView = listView;
		if (null != listView) {
			listView.setAdapter(this);
		}
	}

	/**
	 * Adds a recipient unless a user with the same id is already listed.
	 */
	ResultCode addItem(UserInfo user, boolean notify) {
		if (null == user || null == user.getUserId()) {
			return ResultCode.MRET_ERR_INVALID_PARM;
		}
		for (UserInfo u : users) {
			if (null != u && user.getUserId().equals(u.getUserId())) {
				return ResultCode.MRET_ERR_EXIST_ALREADY;
			}
		}
		users.add(user);
		if (notify) {
			notifyDataSetChanged();
		}
		return ResultCode.MRET_SUCCESS;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (null == row) {
			row = inflater.inflate(R.layout.sflshareadduserlistcell, parent, false);
		}
		UserInfo user = users.get(position);
		((TextView) row.findViewById(R.id.sflshareadduserlistcell_loginid)).setText(null == user ? "" : user.getUserId());
		((TextView) row.findViewById(R.id.sflshareadduserlistcell_username)).setText(null == user ? "" : user.getUserName());
		return row;
	}
}
