/*
 * Dialog asking how to resolve a file collision: overwrite, rename or skip, with an "all the same"
 * checkbox. Callers configure it through chained setters that only store values. onCreate later
 * inflates the layout and applies title, message, button texts and visibility, so setters must run
 * before the dialog is first created. clickOverwrite, clickRename and clickSkip record that an
 * action was taken, call the stored listener and dismiss. abort dismisses while marking the dialog
 * aborted, letting callers tell that apart from a button choice.
 */
package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.view.SFLBaseActivity;

public class FileCollisionDialog extends Dialog
{
	/**
	 * Copied into the views in onCreate; the empty default shows a blank title or message.
	 */
	String						title = "";
	String						message = "";

	/**
	 * A null text keeps the layout's own button label.
	 */
	String						overwriteText = null;
	String						renameText = null;
	String						skipText = null;

	/**
	 * Each hide flag removes its view with View.GONE in onCreate.
	 */
	boolean						hideAllCheckbox = false;
	boolean						hideOverwrite = false;
	boolean						hideRename = false;
	boolean						hideSkip = false;
	/**
	 * Initial checked state given to the checkbox in onCreate; false unless changed.
	 */
	boolean						allChecked = false;
	//
	TextView					titleView = null;
	/**
	 * View references are null until onCreate assigns them.
	 */
	TextView					messageView = null;
	CheckBox					allCheckbox = null;
	Button						overwriteButton = null;
	Button						renameButton = null;
	Button						skipButton = null;

	DialogInterface.OnClickListener	overwriteListener = null;
	DialogInterface.OnClickListener	renameListener = null;
	DialogInterface.OnClickListener	skipListener = null;
	DialogInterface.OnDismissListener dismissListener = null;
	/**
	 * Set only by the click methods, so isActionTaken tells a button choice from any other
	 * dismissal.
	 */
	boolean						actionTaken = false;
	//
	Context						context = null;
	/**
	 * Set only by abort().
	 */
	boolean						aborted = false;

	public FileCollisionDialog(Context context) {
		super(context, R.style.sfldialog_theme);
		this.context = context;
	}

	public FileCollisionDialog setTitleResId(int id)
	{
		// Resolves the string immediately and stores it; it reaches the title view only when
		// onCreate runs.
		title = TextUtil.nonNullOrDefault(this.getContext().getResources().getString(id), "", true);
		return this;
	}

	public FileCollisionDialog setOverwriteListener(DialogInterface.OnClickListener listener)
	{
		overwriteListener = listener;
		return this;
	}
	
	public FileCollisionDialog setDismissCallback(DialogInterface.OnDismissListener dismissListener){
		this.dismissListener=dismissListener;
		return this;
	}

	public FileCollisionDialog setMessage(String msg)
	{
		message = TextUtil.nonNullOrDefault(msg, "", false);
		return this;
	}

	public FileCollisionDialog setHideAllCheckbox(boolean hideIt)
	{
		hideAllCheckbox = hideIt;
		return this;
	}

	/**
	 * Valid only after onCreate: allCheckbox is null before the dialog has been created.
	 */
	public boolean isAllTheSameChecked()
	{
		return allCheckbox.isChecked();
	}

	public FileCollisionDialog setOverwriteText(int resId)
	{
		overwriteText = this.getContext().getResources().getString(resId);
		return this;
	}
	

	public FileCollisionDialog setRenameListener(DialogInterface.OnClickListener listener)
	{
		renameListener = listener;
		return this;
	}
	

	public FileCollisionDialog setHideOverwrite(boolean hideOverwrite)
	{
		this.hideOverwrite = hideOverwrite;			
		return this;
	}
	
	/**
	 * Does nothing when no overwrite listener is set, so the dialog stays open; otherwise the
	 * listener gets which = 1 before the dismiss. Rename and skip use 2 and 3.
	 */
	public void clickOverwrite()
	{
		if (overwriteListener != null)
		{
			actionTaken = true;
			overwriteListener.onClick(this, 1);
			FileCollisionDialog.this.dismiss();
		}
	}
	public FileCollisionDialog setSkipText(int resId)
	{
		skipText = this.getContext().getResources().getString(resId);
		return this;
	}

	public FileCollisionDialog setSkipListener(DialogInterface.OnClickListener listener)
	{
		skipListener = listener;
		return this;
	}
	

	public FileCollisionDialog setHideRename(boolean hideRename)
	{
		this.hideRename = hideRename;
		return this;
	}

	public void clickRename()
	{
		if (renameListener != null)
		{
			actionTaken = true;
			renameListener.onClick(this, 2);
			FileCollisionDialog.this.dismiss();
		}
	}

	/**
	 * Delegates to Dialog.setCancelable but returns this for chaining.
	 */
	public FileCollisionDialog setCancelableOption(boolean isCancelable)
	{
		this.setCancelable(isCancelable);
		return this;
	}
	
	public void clickSkip()
	{
		if (skipListener != null)
		{
			actionTaken = true;
			skipListener.onClick(this, 3);
			FileCollisionDialog.this.dismiss();
		}
	}

	public boolean isActionTaken()
	{
		return actionTaken;
	}

	public void abort()
	{
		// The flag is set before dismiss() so it already reads true when dismissal callbacks run.
		aborted = true;
		dismiss();
	}

	public boolean isAborted()
	{
		return aborted;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Handed to trackDialog only when the context is an SFLBaseActivity.
		if(context instanceof SFLBaseActivity)
		{
			((SFLBaseActivity) context).trackDialog(this);
		}

		// set dim-behind flag / dim amount.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Fresh LayoutParams replace the window attributes, turning on dimming behind the dialog
		// at 0.8.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);
		//
		setContentView(R.layout.filetransfercollisiondlg);
		final LinearLayout ml = (LinearLayout) findViewById(R.id.filetransfercollisiondlg_mainlayout);
		//
		android.view.Display dsp = ((android.view.WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Configuration c = getContext().getResources().getConfiguration();

		// Display.getSize(Point) needs API 13, so older versions use the deprecated getWidth and
		// getHeight; the annotation covers the guarded newer call.
		if (Build.VERSION.SDK_INT < 13)
		{
			// scale it about 7/8ths width - and set the layout
			if (Configuration.ORIENTATION_LANDSCAPE == c.orientation)
			{
				ml.setLayoutParams(new LinearLayout.LayoutParams((dsp.getHeight() * 7) / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else
			{
				// PORTRAIT
				ml.setLayoutParams(new LinearLayout.LayoutParams((dsp.getWidth() * 7) / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		else
		{
			Point point = new Point();
			dsp.getSize(point);
			
			// scale it about 7/8ths width - and set the layout
			if (Configuration.ORIENTATION_LANDSCAPE == c.orientation)
			{
				// In landscape the width is 7/8 of the display height, in portrait 7/8 of its
				// width, so it follows the shorter side: on a 1080 x 1920 screen both give 1080 *
				// 7 / 8 = 945 px.
				ml.setLayoutParams(new LinearLayout.LayoutParams((point.y * 7) / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else
			{
				// PORTRAIT
				ml.setLayoutParams(new LinearLayout.LayoutParams((point.x * 7) / 8, LinearLayout.LayoutParams.WRAP_CONTENT));
			}			
		}
		
		// The stored texts and flags are applied once here, so setter calls after creation don't
		// change the shown dialog.
		titleView = (TextView)findViewById(R.id.filetransfercollisiondlg_title);
		titleView.setText(title);
		messageView = (TextView)findViewById(R.id.filetransfercollisiondlg_contents);
		messageView.setText(message);
		allCheckbox = (CheckBox)findViewById(R.id.filetransfercollisiondlg_allthesamechkbox);
		overwriteButton = (Button)findViewById(R.id.filetransfercollisiondlg_btn_overwrite);
		renameButton = (Button)findViewById(R.id.filetransfercollisiondlg_btn_renamesave);
		skipButton = (Button)findViewById(R.id.filetransfercollisiondlg_btn_skip);
		//
		allCheckbox.setChecked(allChecked);
		//
		if (hideAllCheckbox)
		{
			allCheckbox.setVisibility(View.GONE);
		}
		if (hideOverwrite)
		{
			overwriteButton.setVisibility(View.GONE);
		}
		if (hideRename)
		{
			renameButton.setVisibility(View.GONE);
		}
		if (hideSkip)
		{
			skipButton.setVisibility(View.GONE);
		}
		//
		if (overwriteText != null)
		{
			overwriteButton.setText(overwriteText);
		}
		if (renameText != null)
		{
			renameButton.setText(renameText);
		}
		if (skipText != null)
		{
			skipButton.setText(skipText);
		}
		//
		overwriteButton.setOnClickListener(new FileCollisionOverwriteListener(this));
		renameButton.setOnClickListener(new FileCollisionRenameListener(this));
		skipButton.setOnClickListener(new FileCollisionSkipListener(this));
		//
		this.setOnDismissListener(new FileCollisionDismissListener(this));
	}
}
