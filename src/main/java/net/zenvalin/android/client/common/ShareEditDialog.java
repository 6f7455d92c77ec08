/*
 * A share-permission dialog where the caller chains setters that only store title, text, read,
 * write and mobile flags and the right-button listener, then shows the dialog; onCreate copies the
 * stored values into the views once. After that, the is...Checked methods read the check boxes
 * themselves, so they report the user's choices, not the values set earlier. The dialog is sized
 * to seven eighths of the display and dims the screen behind it.
 */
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

public class ShareEditDialog extends Dialog {
	String 		 	title 			= "";
	String 		 	contents 		= "";
	String 		 	leftButtonText 	= null;
	String 		 	rightButtonText = null;
	boolean 	 	hideLeftButton 	= false;
	boolean		 	hideRightButton = false;
	boolean 	 	hideMobileOption= false;
	boolean			readChecked 	= false;
	boolean        	writeChecked 	= false;
	boolean			mobileChecked 	= false;
	TextView 	 	titleView 		= null;
	TextView 	 	contentsView 	= null;
	CheckBox 	 	readCheckBox 	= null;
	CheckBox 	 	writeCheckBox 	= null;
	CheckBox 	 	mobileCheckBox 	= null;
	Button 		 	leftButton 		= null;
	Button 		 	rightButton 	= null;
	View.OnClickListener  leftClickListener 	= null;
	View.OnClickListener  rightClickListener 	= null;
	/**
	 * Fallback click listener for the left button when no left listener has been set.
	 */
	View.OnClickListener  dismissListener 		= new DismissClickListener(this);

	CompoundButton.OnCheckedChangeListener mobileCheckListener = null;
	/**
	 * Fallback for the mobile box when no mobileCheckListener is set; it shows the mobile warning
	 * each time the box is checked.
	 */
	CompoundButton.OnCheckedChangeListener defaultMobileListener = new MobileWarningListener(this);


	public ShareEditDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public ShareEditDialog setRightClickListener(View.OnClickListener rightClickListener) {
		this.rightClickListener = rightClickListener;
		return this;
	}

	public ShareEditDialog setTitleText(String title) {
		this.title = TextUtil.nonNullOrDefault(title, "", false);
		return this;
	}

	public ShareEditDialog setReadPermission(boolean value) {
		this.readChecked = value;
		return this;
	}

	public boolean isReadChecked() {
		// Reads the live check box, which is only found in onCreate, so calling this before the
		// dialog is first created throws NullPointerException.
		return readCheckBox.isChecked();
	}

	public ShareEditDialog setContentsText(String contents) {
		this.contents = TextUtil.nonNullOrDefault(contents, "", false);
		return this;
	}
	public ShareEditDialog setWritePermission(boolean value) {
		this.writeChecked = value;
		return this;
	}

	public boolean isWriteChecked() {
		return writeCheckBox.isChecked();
	}
	public ShareEditDialog setMobilePermission(boolean value) {
		this.mobileChecked = value;
		return this;
	}
	public boolean isMobileChecked() {
		return mobileCheckBox.isChecked();
	}

	public ShareEditDialog hideMobilePermission(boolean value) {
		this.hideMobileOption = value;
		return this;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Dims the screen behind the dialog by a factor of 0.8.
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);
		setContentView(R.layout.shareeditdlg);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.shareeditdlg_mainlayout);
		final WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Configuration config = this.getContext().getResources().getConfiguration();

		// Display.getSize exists only from API 13, so older releases use getWidth and getHeight;
		// SuppressLint covers the newer call.
		if (Build.VERSION.SDK_INT < 13) {
			if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight() * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth() * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			Point p1 = new Point();
			display.getSize(p1);

			// In landscape the height is the base, so a display reporting 1920 by 1080 gives 1080
			// * 7 / 8 = 945 pixels, the same as portrait at 1080 by 1920.
			if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(p1.y * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(p1.x * 7 / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}


		titleView = (TextView)findViewById(R.id.shareeditdlg_title);
		titleView.setText(title);
		contentsView = (TextView)findViewById(R.id.shareeditdlg_contents);
		contentsView.setText(contents);
		readCheckBox = (CheckBox)findViewById(R.id.shareeditdlg_perm_read);
		writeCheckBox = (CheckBox)findViewById(R.id.shareeditdlg_perm_write);
		mobileCheckBox = (CheckBox)findViewById(R.id.shareeditdlg_perm_mobile);
		leftButton = (Button)findViewById(R.id.shareeditdlg_btn_left);
		rightButton = (Button)findViewById(R.id.shareeditdlg_btn_right);

		// Stored flags are applied only here, so setters called after creation leave the boxes
		// unchanged.
		readCheckBox.setChecked(readChecked);
		writeCheckBox.setChecked(writeChecked);
		mobileCheckBox.setChecked(mobileChecked);

		if( hideLeftButton ) leftButton.setVisibility(View.GONE);
		if( hideRightButton ) rightButton.setVisibility(View.GONE);
		if( hideMobileOption ) mobileCheckBox.setVisibility(View.GONE);
		else mobileCheckBox.setVisibility(View.VISIBLE);

		// Null button text keeps the text from the layout.
		if (leftButtonText != null)  leftButton.setText(leftButtonText);
		if (rightButtonText != null) rightButton.setText(rightButtonText);
		// Without a caller listener the left button uses dismissListener, while the right button
		// gets no listener at all.
		if (leftClickListener != null) leftButton.setOnClickListener(leftClickListener);
		else leftButton.setOnClickListener(dismissListener);
		if (rightClickListener != null) rightButton.setOnClickListener(rightClickListener);

		// Attaching the listener after setChecked above means the initial state never triggers the
		// warning.
		if( mobileCheckListener != null ) mobileCheckBox.setOnCheckedChangeListener(mobileCheckListener);
		else mobileCheckBox.setOnCheckedChangeListener( defaultMobileListener );
	}
}
