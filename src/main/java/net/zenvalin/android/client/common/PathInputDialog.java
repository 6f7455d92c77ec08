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

import java.io.File;

import net.zenvalin.android.clnt.R;

/**
 * Dialog for entering a path. When an extension is set, the contents view shows the base path
 * combined with the current input and the extension.
 */
public class PathInputDialog extends Dialog {

	// texts shown in the dialog
	String hint = "";
	String titleText = "";
	String contentsText = "";
	String leftButtonText = null;
	String rightButtonText = null;
	
	// appended to the combined path
	String extension = null;
	
	// support hiding input buttons if so desired by client
	boolean hideLeftButton = false;
	boolean hideRightButton = false;
	
	String initialPath = "";
	
	// local cache for inputs
	TextView titleView = null;
	TextView contentsView = null;
	EditText pathInput = null;
	Button leftButton = null;
	Button rightButton = null;

	// accept input
	View.OnClickListener leftClickListener = null;
	View.OnClickListener rightClickListener = null;
	
	// dismisses the dialog
	View.OnClickListener defaultDismissListener = new PathDismissListener(this);
	
	
	/**
	 * joins base path and input with a single separator and appends the extension
	 * 
	 * @param basePath
	 * @param inputPath
	 * @param extension
	 * @return
	 */
	final String buildPath(String basePath, String inputPath, String extension) {
		
		// Examples: ("/a", "b", "zip") gives "/a/b.zip", ("/a/", "/b", null) gives "/a/b", and
		// ("/a", "/b", "") gives "/a/b".
		String result = "";
		
		// guard against accidents
		result = TextUtil.nonNullOrDefault(basePath, "", true);
				
		// without input the base path is returned as is
		if (inputPath != null && !inputPath.isEmpty()) {
			
			// append to existing path, cover accidental slash entry
			if (!result.endsWith(File.separator)) {
				
				// The base has no trailing separator, so one is added only when the input has no
				// leading one.
				if (!inputPath.startsWith(File.separator)) {
					
					// 2 inputs at once - add separator in middle
					result = result + File.separator;
					
					// add raw path
					result = result + inputPath;
					
					// append extension
					if (extension != null && !extension.isEmpty())
						result = result + "." + extension;
					
					return result;
					
				} else {
					
					// one clean input
					result = result + inputPath; 
					
					// append extension
					if (extension != null && !extension.isEmpty())
						result = result + "." + extension;
					
					return result;
					
				}
				
			} else {
				
				// Both sides carry a separator, so the input's is dropped. An input of just "/"
				// becomes empty: ("/a/", "/", "zip") gives "/a/.zip".
				if (inputPath.startsWith(File.separator)) {
					
					// clean up double separators
					if (inputPath.length() > 1) inputPath = inputPath.substring(1); else inputPath = "";
					
				}
				
			}

			// add input to existing path
			result = result + inputPath; 

			// append extension
			if (extension != null && !extension.isEmpty())
				result = result + "." + extension;

		}
				
		// A null or empty input returns the base path without the extension.
		return result;
		
	}
	

	/**
	 * convenience method to pull our current input values from the views
	 * 
	 * @return
	 */
	public String getPath() {
		
		// Valid only after onCreate. Until then pathInput is null.
		return pathInput.getText().toString();
		
	}

	
	/**
	 * With this we can eventually capture field input
	 * 
	 * @param listener
	 * @return
	 */
	public PathInputDialog setLeftClickListener(View.OnClickListener listener) {
		
		leftClickListener = listener; return this;
		
	}

	

	
	/**
	 * A null extension also turns off the live combined-path display in onCreate. An empty one
	 * keeps the display but appends nothing.
	 */
	public PathInputDialog setExtension(String ext) {
		
		extension = ext; return this;
		
	}


	public PathInputDialog setInitialPath(String text) {
		
		initialPath = TextUtil.nonNullOrDefault(text, "", true); return this;
		
	}
	
	
	public PathInputDialog setTitleText(String text) {
		
		titleText = TextUtil.nonNullOrDefault(text, "", false); return this;
		
	}


	public PathInputDialog setHint(String text) {
		
		hint = TextUtil.nonNullOrDefault(text, "", false); return this;
		
	}
	
	
	/**
	 * the contents text, also used as base path of the combined path
	 * 
	 * @param text
	 * @return
	 */
	public PathInputDialog setBasePath(String text) {
		
		// Stored in contentsText, which is shown as is at first and is the base for every
		// recomputed path.
		contentsText = TextUtil.nonNullOrDefault(text, "", false); return this;
		
	}

	
	/**
	 * Setters must be called before the dialog is created, because their values are read only
	 * here.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		lp.dimAmount = 0.8f;

		getWindow().setAttributes(lp);

		setContentView(R.layout.pathinputdlg);

		// dynamic sizing of dialog relative to screen size

		int w = 0;
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pathinputdlg_mainlayout);
		WindowManager windowManager = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Configuration conf = getContext().getResources().getConfiguration();

		// dialog width: 7/8 of the screen height in landscape, of the screen width otherwise
		if (Build.VERSION.SDK_INT < 13) {
			if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
				int h = display.getHeight();
				w = (h * 7) / 8;
			} else {
				int h = display.getWidth();
				w = (h * 7) / 8;
			}
		} else {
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

		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(w,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// locate dialog input elements
		titleView = (TextView) findViewById(R.id.pathinputdlg_title);
		titleView.setText(titleText);
		contentsView = (TextView) findViewById(R.id.pathinputdlg_contents);
		contentsView.setText(contentsText);
		pathInput = (EditText) findViewById(R.id.pathinputdlg_pathinput);
		leftButton = (Button) findViewById(R.id.pathinputdlg_btn_left);
		rightButton = (Button) findViewById(R.id.pathinputdlg_btn_right);
		
		// update the combined path in the contents view while typing
		if (extension != null)
			pathInput.addTextChangedListener(new PathTextWatcher(this));
		
		if (hint != null)
			pathInput.setHint(hint);
		
		// This runs after the watcher is attached, so with an extension set, the initial path
		// already shows as a combined path.
		pathInput.setText(initialPath);
		
		// hide buttons on request
		if (hideLeftButton)
			leftButton.setVisibility(View.GONE);
		
		if (hideRightButton)
			rightButton.setVisibility(View.GONE);
		
		// setup any custom button text that was requested
		if (leftButtonText != null)
			leftButton.setText(leftButtonText);
		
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
	 * Same theme as PasswordDialog: translucent, no title bar.
	 */
	public PathInputDialog(Context context) {
		
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

	}
	
}
