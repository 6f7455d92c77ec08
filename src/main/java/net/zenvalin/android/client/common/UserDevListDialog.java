package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * Dialog with favorites as group 0, the user's own devices as group 1, and one group per entry of
 * devices from 2 on. Set it up through the chained setters before it is shown.
 */
public class UserDevListDialog extends Dialog {

	java.util.List favoriteIds=null;
	java.util.List devices = null;
	String title = "";
	Button cancelButton = null;
	SelectionListener listener = null;
	boolean hideChildren = false;
	boolean skipFirstChild = false;
	boolean expandFavorites = false;
	boolean expandDevices = false;
	
	View.OnClickListener cancelListener = new UserDevListCancelClickListener(this);

	public UserDevListDialog(Context activity) {
		super(activity, R.style.sfldialog_theme);
	}

	public UserDevListDialog setTitleText(String value){
		title = TextUtil.nonNullOrDefault(value, "", false);
		return this;
	}

	/**
	 * A null argument is ignored, so an earlier list stays in place. The list is stored by
	 * reference.
	 */
	public UserDevListDialog setFavoriteIds(List favoriteIds) {
		if (favoriteIds != null){
			this.favoriteIds = favoriteIds;
		}
		return this;
	}

	public UserDevListDialog setListener(SelectionListener listener) {
		this.listener = listener;
		return this;
	}
	
	public UserDevListDialog setHideChildren(boolean flg){
		this.hideChildren = flg;
		return this;
	}
	
	/**
	 * A null argument is ignored, so an earlier list stays in place.
	 */
	public UserDevListDialog setDevices(List devices){
		if (devices != null){
			this.devices = devices;
		}
		return this;
	}
	
	public UserDevListDialog setSkipFirstChild(boolean flg){
		this.skipFirstChild = flg;
		return this;
	}
	
	public UserDevListDialog setExpandFavorites(boolean flg){
		this.expandFavorites = flg;
		return this;
	}
	
	public UserDevListDialog setExpandDevices(boolean flg){
		this.expandDevices = flg;
		return this;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fresh params object replaces the window attributes as a whole, leaving only a
		// half-strength dim behind the dialog.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		
		setContentView(R.layout.sfluserdevlistdlg);
		
		cancelButton = (Button)findViewById(R.id.userdevlistdlg_cancelbtn);
		cancelButton.setOnClickListener(cancelListener);
		
		ExpandableListView listView = (ExpandableListView)findViewById(R.id.userdevlistdlg_list);
		// The adapter attaches itself to the list view in its constructor, so the instance need
		// not be kept.
		new UserDevListAdapter(this, listView);
		
		LinearLayout l = (LinearLayout)findViewById(R.id.userdevlistdlg_mainlayout);
		
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Configuration config = getContext().getResources().getConfiguration();
		
		// Width is 7/8 of the shorter display side, so both orientations give the same width. For
		// example, 1080x1920 portrait and 1920x1080 landscape both give 945.
		if (Build.VERSION.SDK_INT < 13) { 	// Build.VERSION_CODES.HONEYCOMB_MR2
			
			if(Configuration.ORIENTATION_LANDSCAPE == config.orientation){
				l.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight()*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				l.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}else{
			
			Point p = new Point(); 	// Display.getSize needs API level 13
			display.getSize(p);
			if(Configuration.ORIENTATION_LANDSCAPE == config.orientation){
				l.setLayoutParams(new LinearLayout.LayoutParams(p.y*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				l.setLayoutParams(new LinearLayout.LayoutParams(p.x*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}	
	}

	@Override
	protected void onStart() {
		// The title and group expansion are reapplied on every show. Groups 0 and 1 always exist,
		// so expanding them is in range.
		TextView titleTextView = (TextView)findViewById(R.id.userdevlistdlg_title);
		titleTextView.setText(this.title);
		
		ExpandableListView listView = (ExpandableListView)findViewById(R.id.userdevlistdlg_list);
		if (listView != null){
			if (expandFavorites){
				listView.expandGroup(0);	
			}
			
			if (expandDevices){
				listView.expandGroup(1);	
			}
		}
	}	
}
