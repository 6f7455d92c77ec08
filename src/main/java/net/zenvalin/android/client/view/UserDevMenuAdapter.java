/*
 * Supplies the side-menu rows and handles taps on them. Two parallel arrays hold each row's icon
 * and title resource by position, and a zero entry makes that row a separator line. getView picks
 * one of two cell layouts and records the kind in the view tag. onItemClick switches on the row's
 * title resource to open a screen, start a chooser, or call an activity handler.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;

class UserDevMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	final SFLUserDevListActivity activity;
	/**
	 * Icon resources by row. The row count comes from this array, so titleIds must be the same
	 * length with its zeros at the same index.
	 */
	int[] iconIds;
	int[] titleIds;
	UserDevMenuAdapter(SFLUserDevListActivity _activity)
	{
		super();
		activity = _activity;
		// a zero entry marks a separator row
		iconIds = new int[]{
				R.drawable.side_navi_ic_filenotice_normal,
				R.drawable.side_navi_ic_music_normal,
				R.drawable.side_navi_ic_worklist_normal,
				R.drawable.side_navi_ic_setting_normal,
				R.drawable.side_navi_ic_menual_normal,
				R.drawable.side_navi_ic_logout_normal,
				0,
				R.drawable.side_navi_ic_zenvalin_normal,
				R.drawable.side_navi_ic_pc,
				R.drawable.side_navi_ic_guide_normal,
		};
		titleIds = new int[]{
				R.string.filerecvmsg,
				R.string.musicplayer,
				R.string.jobhistory,
				R.string.setting,
				R.string.tutorial,
				R.string.logout,
				0,
				R.string.zenvalin_recommand_to_friend,
				R.string.zenvalin_email_pcdownlink,
				R.string.zenvalin_inquiry,
		};
	}
	@Override
	public int getCount() {
		return iconIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View convertViewEx = null;
		if (position >= 0 && iconIds.length > position) {
			int iconId = iconIds[position];
			// Tag true marks a separator cell and false a regular one, so the recycling branch
			// below can tell which layout a reused view holds.
			if (convertView == null) {
				if (iconId == 0) {
					convertViewEx = activity.getLayoutInflater().inflate(R.layout.sfluserdevmenulistcell_line, parent, false);
					convertViewEx.setTag(true);
				} else {
					convertViewEx = activity.getLayoutInflater().inflate(R.layout.sfluserdevmenulistcell, parent, false);
					convertViewEx.setTag(false);
				}
			} else {
				convertViewEx = convertView;
				// A recycled view of the wrong kind is dropped and a new cell inflated; for
				// example, a regular cell offered for row 6 is replaced by a separator.
				if (iconId == 0 && ((Boolean)convertView.getTag() == false)) {
					convertViewEx = activity.getLayoutInflater().inflate(R.layout.sfluserdevmenulistcell_line, parent, false);
					convertViewEx.setTag(true);
				} else if (iconId != 0 && ((Boolean)convertView.getTag() == true)) {
					convertViewEx = activity.getLayoutInflater().inflate(R.layout.sfluserdevmenulistcell, parent, false);
					convertViewEx.setTag(false);
				}
			}
			// Only regular cells get an icon and title; separators are returned without binding.
			if ((Boolean)convertViewEx.getTag() == false) {
				ImageView img = (ImageView)convertViewEx.findViewById(R.id.sfluserdevmenulistcell_icon);
				if (img != null)
					img.setImageResource(iconIds[position]);
				TextView tv = (TextView)convertViewEx.findViewById(R.id.sfluserdevmenulistcell_title);
				if (tv != null)
					tv.setText(titleIds[position]);
			}
		} else {
			// Out-of-range positions get an empty placeholder view, not null.
			convertViewEx = new View(activity);
		}
		return convertViewEx;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || titleIds.length <= position) return; 
		// Dispatch is keyed on the title resource, not the position, so reordering the arrays
		// keeps each action. The separator's 0 title matches no case, so tapping it does nothing.
		switch(titleIds[position]) {
		case R.string.logout:
			activity.showLogoutConfirm();
			break;
		case R.string.filerecvmsg:
			{
				final Intent intent = new Intent(activity, SFLRecvMsgListActivity.class);
				// Single-top reuses the target screen if it is already on top instead of stacking
				// a copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			}
			break;
		case R.string.setting:
			{
				final Intent intent = new Intent(activity, SFLSettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			}
			break;
		case R.string.zenvalin_email_pcdownlink:
			activity.onPCServerDownLinkBtnClick(null);
			break;
		case R.string.zenvalin_recommand_to_friend:
			try {
				Resources resources = activity.getResources();
				// Shares the invitation text through any app that accepts plain text; a failure is
				// only logged.
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, resources.getString(R.string.zenvalin_invitation_msg));
				activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.zenvalin_recommand_to_friend)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.string.zenvalin_inquiry:
			try {
				Resources resources = activity.getResources();
				// The mailto data limits the chooser to mail apps. If starting it throws, a toast
				// tells the user no mail client is available.
				final Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("message/rfc822");
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.zenvalin_inquiry)));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.no_email_client_msg, Toast.LENGTH_LONG).show();
			}
			break;
		case R.string.musicplayer:
			activity.onPlayerBtnClick(null);
			break;
		case R.string.jobhistory:
			activity.onManagementBtnClick(null);
			break;
		case R.string.tutorial:
			activity.onGuideBtnClick(null);
			break;
		}
	}
}
