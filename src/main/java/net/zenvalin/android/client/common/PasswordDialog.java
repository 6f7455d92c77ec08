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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;

import net.zenvalin.android.clnt.R;

/**
 * Password entry dialog with an optional confirm field. Every setter must run before onCreate,
 * because onCreate is the only place the fields are copied into the views.
 */
public class PasswordDialog extends Dialog {

	// texts shown in the dialog
	String titleText = "";
	String contentsText = "";
	String leftButtonText = null;
	String rightButtonText = null;
	
	// support hiding input buttons if so desired by client
	boolean hideLeftButton = false;
	boolean hideRightButton = false;
	boolean hideConfirmInput = false;
	
	String passwordText = "";
	String confirmPasswordText = "";
	
	// local cache for inputs
	TextView titleView = null;
	TextView contentsView = null;
	EditText passwordInput = null;
	EditText confirmInput = null;
	Button leftButton = null;
	Button rightButton = null;

	// accept input
	View.OnClickListener leftClickListener = null;
	View.OnClickListener rightClickListener = null;
	
	// dismisses the dialog
	View.OnClickListener defaultDismissListener = new DismissClickListener(this);
	
	
	
	/**
	 * convenience method to pull our current input values from the views
	 * 
	 * @return
	 */
	public String getPassword() {
		
		// Valid only after onCreate. Until then passwordInput is null.
		return passwordInput.getText().toString();
		
	}

	
	/**
	 * With this we can eventually capture field input
	 * 
	 * @param listener
	 * @return
	 */
	public PasswordDialog setLeftClickListener(View.OnClickListener listener) {
		
		leftClickListener = listener; return this;
		
	}

	
	public PasswordDialog setTitleText(String text) {
		
		titleText = TextUtil.nonNullOrDefault(text, "", false); return this;
		
	}


	/**
	 * Call to hide the second password input slot - defaults to false
	 * 
	 * @param hideIt
	 * @return
	 */
	public PasswordDialog setHideConfirmInput(boolean hideIt) {
		
		hideConfirmInput = hideIt; return this;
		
	}
	
	
	/**
	 * Valid only after onCreate. It returns the confirm text even when that field is hidden.
	 */
	public String getConfirmPassword() {
		
		return confirmInput.getText().toString();
		
	}
	
	
	public PasswordDialog setContentsText(String text) {
		
		contentsText = TextUtil.nonNullOrDefault(text, "", false); return this;
		
	}

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// A fresh LayoutParams replaces the window attributes, so only the dim flag and amount set
		// here take effect.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		lp.dimAmount = 0.8f;

		getWindow().setAttributes(lp);

		setContentView(R.layout.passwdinputdlg);

		// dynamic sizing of dialog relative to screen size

		int w = 0;
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.passwdinputdlg_mainlayout);
		WindowManager windowManager = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Configuration conf = getContext().getResources().getConfiguration();

		// dialog width: 7/8 of the screen height in landscape, of the screen width otherwise
		if (Build.VERSION.SDK_INT < 13) {
			if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
				int h = display.getHeight();
				// Example: a landscape height of 1080 gives (1080 * 7) / 8 = 945. Integer division
				// drops any remainder.
				w = (h * 7) / 8;
			} else {
				int h = display.getWidth();
				w = (h * 7) / 8;
			}
		} else {
			// Display.getSize exists only from API 13, hence the older branch and the NewApi
			// suppression.
			Point size = new Point();
			display.getSize(size);
			if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation)

			{

				int h = size.y;

				w = (h * 7) / 8;

			} else

			{

				int h = size.x;

				w = (h * 7) / 8;

			}

		}

		// The width is fixed to w, and the height follows the content.
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(w,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// locate dialog input elements
		titleView = (TextView) findViewById(R.id.passwdinputdlg_title);
		titleView.setText(titleText);
		contentsView = (TextView) findViewById(R.id.passwdinputdlg_contents);
		contentsView.setText(contentsText);
		passwordInput = (EditText) findViewById(R.id.passwdinputdlg_passwdinput);
		confirmInput = (EditText) findViewById(R.id.passwdinputdlg_passwdconfirminput);
		
		leftButton = (Button) findViewById(R.id.passwdinputdlg_btn_left);
		rightButton = (Button) findViewById(R.id.passwdinputdlg_btn_right);
		
		// passwordText and confirmPasswordText prefill the inputs, and both start empty.
		passwordInput.setText(passwordText);
		confirmInput.setText(confirmPasswordText);
		
		// hide buttons or the confirm input on request
		if (hideLeftButton)
			leftButton.setVisibility(View.GONE);
		
		if (hideRightButton)
			rightButton.setVisibility(View.GONE);
		
		if (hideConfirmInput)
			confirmInput.setVisibility(View.GONE);
		
		// setup any custom button text that was requested
		if (leftButtonText != null)
			leftButton.setText(leftButtonText);
		
		// If no text is given, the button keeps its layout label.
		if (rightButtonText != null)
			rightButton.setText(rightButtonText);
		
		// optionally hook up left button click - right button dismisses unless a listener was set
		if (leftClickListener != null)
			leftButton.setOnClickListener(leftClickListener);
		
		// setup post processing of input
		if (rightClickListener != null)
			rightButton.setOnClickListener(rightClickListener);
		else
			rightButton.setOnClickListener(defaultDismissListener); // dismisses dialog

	}
	
	/**
	 * Translucent theme without a title bar. The dim set in onCreate supplies the backdrop.
	 */
	public PasswordDialog(Context context) {
		
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

	}
	
}
