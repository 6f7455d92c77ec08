/*
 * Custom themed dialog with a title, a message, an optional text input, a checkbox and up to three
 * buttons, configured through chained setters before it is shown. Most setters only store values
 * in fields, and onCreate later copies them into the views of the filenotidlg layout; the input
 * setters also update the view once it exists. Button clicks go through the three Collision click
 * listener classes, which mark the dialog clicked and forward the dialog with 1, 2 or 3. Dismissal
 * goes through CollisionDismissListener, which untracks the dialog from its SFLBaseActivity and
 * then calls the caller's dismiss listener.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.view.SFLBaseActivity;

public class CollisionDialog extends Dialog {

	String title = "";
	String message = "";

	/**
	 * A null label leaves the button with the text from the layout, because onCreate only calls
	 * setText for non-null labels.
	 */
	String leftLabel = null;
	String middleLabel = null;
	String rightLabel = null;

	boolean hideCheckBox = false;

	boolean hideLeft = false;
	boolean hideMiddle = false;
	boolean hideRight = false;

	boolean checkedDefault = false;

	TextView titleView = null;
	TextView messageView = null;
	CheckBox checkBox = null;
	Button leftButton = null;
	Button middleButton = null;
	Button rightButton = null;
	OnClickListener leftListener = null;
	OnClickListener middleListener = null;
	OnClickListener rightListener = null;
	OnDismissListener dismissListener = null;
	/**
	 * Set by a button click listener just before the caller's listener runs; stays false if the
	 * dialog is dismissed without a handled click.
	 */
	boolean clicked = false;

	/**
	 * The context passed to the constructor, kept so onCreate and the dismiss listener can track
	 * and untrack the dialog when it is an SFLBaseActivity.
	 */
	Context activity = null;

	/**
	 * Set by close() before dismiss(), so a dismiss listener can tell a programmatic close from a
	 * cancel.
	 */
	boolean closed = false;

	String inputText = "";

	EditText inputView = null;

	String inputHint = "";

	boolean hideInput = false;

	boolean inputEnabled = true;

	public CollisionDialog(Context parent) {
		super(parent, R.style.sfldialog_theme);
		activity = parent;
	}

	/**
	 * Reads the live view, so it only works after onCreate has bound inputView; before that
	 * inputView is null.
	 */
	public String getInput() {
		return inputView.getText().toString();
	}

	public CollisionDialog setTitleRes(int titleRes) {
		// The title is resolved now but only shown when onCreate runs, so calling this after the
		// dialog is shown does not change the visible title.
		title = getContext().getResources().getString(titleRes);

		title = TextUtil.nonNullOrDefault(title, "", true);
		return this;
	}

	public CollisionDialog setLeftListener(OnClickListener leftListener) {
		this.leftListener = leftListener;
		return this;
	}

	public CollisionDialog setDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
		return this;
	}

	/**
	 * Stored for onCreate; the message view is not updated if the dialog is already showing.
	 */
	public CollisionDialog setMessage(String message) {
		message = TextUtil.nonNullOrDefault(message, "", false);
		this.message = message;
		return this;
	}

	public CollisionDialog setInputEnabled(boolean inputEnabled) {
		this.inputEnabled = inputEnabled;
		// Before onCreate the view is null, and the stored flag is applied there instead.
		if (inputView != null)
			inputView.setEnabled(inputEnabled);
		return this;
	}

	public CollisionDialog setLeftLabelRes(int leftLabelRes) {
		this.leftLabel = getContext().getResources().getString(leftLabelRes);
		return this;
	}

	public CollisionDialog setMiddleListener(OnClickListener middleListener) {
		this.middleListener = middleListener;
		return this;
	}

	public CollisionDialog setInputText(String inputText) {
		inputText = TextUtil.nonNullOrDefault(inputText, "", false);
		this.inputText = inputText;
		// Same split as setInputEnabled: the text is applied now if the view exists, otherwise in
		// onCreate.
		if (inputView != null)
			inputView.setText(inputText);
		return this;
	}

	public CollisionDialog setHideCheckBox(boolean value) {
		hideCheckBox = value;
		return this;
	}

	public boolean isClicked() {
		return clicked;
	}

	public CollisionDialog setMiddleLabelRes(int middleLabelRes) {
		this.middleLabel = getContext().getResources().getString(middleLabelRes);
		return this;
	}

	public CollisionDialog setRightListener(OnClickListener rightListener) {
		this.rightListener = rightListener;
		return this;
	}

	public CollisionDialog setDismissable(boolean value) {
		// Controls whether the back key cancels the dialog; this takes effect immediately, unlike
		// the label and message setters.
		setCancelable(value);
		return this;
	}

	public void close() {
		// The flag must be set before dismiss() because dismissal calls CollisionDismissListener,
		// whose forwarded listener may check isClosed.
		closed = true;
		dismiss();
	}

	public CollisionDialog setRightLabelRes(int rightLabelRes) {
		this.rightLabel = getContext().getResources().getString(rightLabelRes);
		return this;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers the dialog with its activity; CollisionDismissListener performs the matching
		// untrackDialog.
		if (activity instanceof SFLBaseActivity) {
			((SFLBaseActivity) activity).trackDialog(this);
		}

		// Dims the activity behind the dialog to 80 percent.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

		setContentView(R.layout.filenotidlg);
		LinearLayout layout = (LinearLayout) findViewById(R.id.filenotidlg_mainlayout);
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Configuration config = getContext().getResources().getConfiguration();
		// Display.getSize only exists from API level 13, so older devices use the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT < 13) {
			// In landscape the width is taken from the display height, so the dialog is 7/8 of the
			// shorter side; for a 1280x720 landscape screen that is 720 * 7 / 8 = 630 pixels.
			if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
				layout.setLayoutParams(new LinearLayout.LayoutParams(
					(((display.getHeight()) * 7) / 8),
					ViewGroup.LayoutParams.WRAP_CONTENT
				));
			}
			else {
				layout.setLayoutParams(new LinearLayout.LayoutParams(
					(((display.getWidth()) * 7) / 8),
					ViewGroup.LayoutParams.WRAP_CONTENT
				));
			}
		}
		else {
			Point size = new Point();
			display.getSize(size);
			if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
				layout.setLayoutParams(new LinearLayout.LayoutParams(
					(((size.y) * 7) / 8),
					ViewGroup.LayoutParams.WRAP_CONTENT
				));
			}
			else {
				layout.setLayoutParams(new LinearLayout.LayoutParams(
					(((size.x) * 7) / 8),
					ViewGroup.LayoutParams.WRAP_CONTENT
				));
			}
		}

		titleView = (TextView) findViewById(R.id.filenotidlg_title);
		titleView.setText(title);

		messageView = (TextView) findViewById(R.id.filenotidlg_contents);
		messageView.setText(message);

		checkBox = (CheckBox) findViewById(R.id.filenotidlg_allthesamechkbox);

		leftButton = (Button) findViewById(R.id.filenotidlg_btn_left);
		middleButton = (Button) findViewById(R.id.filenotidlg_btn_middle);
		rightButton = (Button) findViewById(R.id.filenotidlg_btn_right);

		inputView = (EditText) findViewById(R.id.filenotidlg_input);
		inputView.setHint(inputHint);
		inputView.setText(inputText);
		if (hideInput) {
			inputView.setVisibility(View.GONE);
		}
		inputView.setEnabled(inputEnabled);

		// The checkbox starts at checkedDefault, which no setter shown here changes, so it starts
		// unchecked.
		checkBox.setChecked(checkedDefault);
		if (hideCheckBox) {
			checkBox.setVisibility(View.GONE);
		}

		if (hideLeft)
			leftButton.setVisibility(View.GONE);
		if (hideMiddle)
			middleButton.setVisibility(View.GONE);
		if (hideRight)
			rightButton.setVisibility(View.GONE);

		if (leftLabel != null)
			leftButton.setText(leftLabel);
		if (middleLabel != null)
			middleButton.setText(middleLabel);
		if (rightLabel != null)
			rightButton.setText(rightLabel);

		// Each wrapper ignores clicks when the matching caller listener is null and passes 1, 2 or
		// 3 as the button index.
		leftButton.setOnClickListener(new CollisionLeftClickListener(this));
		middleButton.setOnClickListener(new CollisionMiddleClickListener(this));
		rightButton.setOnClickListener(new CollisionRightClickListener(this));
		// Installed here rather than by setDismissListener, so untracking always happens and the
		// caller's listener is chained after it.
		setOnDismissListener(new CollisionDismissListener(this));
	}
}
