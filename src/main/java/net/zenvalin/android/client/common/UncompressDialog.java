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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.archive.TextUtil;
import java.io.File;
import net.zenvalin.android.clnt.R;

/**
 * Uncompressing files output directory selection
 */
public class UncompressDialog extends Dialog {
	
	// Title string
	String title= "";
	
	// Contents string
	String contents= "";
	
	// Left button text
	String leftButtonText= null;
	
	// Right button text
	String rightButtonText= null;
	
	// Path
	String path= "";
	
	// Hide left button
	boolean hideLeftButton= false;
	
	// Hide right button
	boolean hideRightButton= false;

	// Hide spinner
	boolean hideSpinner= false;	
	
	// Initial input 
	String initialInput = "";	
	
	// Title view
	TextView titleView = null;
	
	// Contents View
	TextView contentsView = null;
	
	// Path Input
	EditText pathInput = null;
	
	// Left button reference
	Button leftButton = null;
	
	// Right button reference
	Button rightButton = null;
	
	// Spinner reference
	Spinner charsetSpinner = null;
	
	// Left button click
	View.OnClickListener leftClickListener = null;
	
	// Right button click
	View.OnClickListener rightClickListener = null;

	// Default right button listener
	View.OnClickListener defaultRightClickListener = new OwnerDismissListener(this);
	
	/**
	 * Create alert dialog
	 * @param context Context
	 */
	public UncompressDialog(Context context) {
		// Translucent theme without a title; dimming and size are set in onCreate.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}	

	/**
	 * Joins two paths together. Path separators will be "balanced" to
	 * ensure usage of one path separator (in proper places), when transitioning
	 * from path "left" to path "right".
	 * @param left Left side of the path
	 * @param right Right side of the path
	 * @return Path
	 */
	final String joinPath(String left, String right) {
		// Yields exactly one separator at the join. With '/' as separator, "a/" + "/b" and "a" +
		// "b" both give "a/b".
		String retval= TextUtil.nonNullOrDefault(left, "", true);

		// A null or empty right returns left unchanged, with null turned into "".
		if ((right != null) && (! right.isEmpty())) {

			// Insert separator, if required
			if (! retval.endsWith(File.separator)) {				
				if (! right.startsWith(File.separator))
					retval+= File.separator;
			}
			else {
				// Only the first leading separator of right is dropped, so "a/" + "//b" gives
				// "a//b".
				if (right.startsWith(File.separator)) {
					
					// Skip this occurrence
					if (right.length() > 1)
						right= right.substring(1); 
					else
						right= "";
				}
			}
			retval+= right;
		}

		return retval;
	}
	
	/**
	 * Gets input text as it is currently shown in the inputbox
	 * @return text currently on the inputbox
	 */
	public String getInputText() {
		// Usable only after onCreate has found pathInput.
		return pathInput.getText().toString();
	}
	
	/**
	 * Set listener for left button
	 * @param listener OnClickListener
	 * @return This object, for call chaining
	 */
	public UncompressDialog setLeftClickListener(View.OnClickListener listener) {
		leftClickListener = listener;
		return this;
	}
	
	/**
	 * Set initial Input text
	 * @param initialInput Input field value
	 * @return this, for call chaining
	 */
	public UncompressDialog setInitialInput(String initialInput) {
		this.initialInput= TextUtil.nonNullOrDefault(initialInput, "", true);
		return this;
	}
	
	/**
	 * Hides the charset spinner
	 * @param hideSpinner If TRUE, spinner will be hidden
	 * @return this, for call chaining
	 */
	public UncompressDialog setSpinnerHidden(boolean hideSpinner) {
		this.hideSpinner= hideSpinner;
		return this;
	}	
	
	/**
	 * Returns current value of the Path
	 * @return Path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Sets the title string
	 * @param title Title string to be shown
	 * @return this, for call chaining
	 */
	public UncompressDialog setTitle(String title) {
		this.title= TextUtil.nonNullOrDefault(title, "", false);
		return this;
	}
	
	/**
	 * Sets text contents string
	 * @param contents String to be shown as the dialog contents
	 * @return this, for call chaining
	 */
	public UncompressDialog setContents(String contents) {
		this.contents= TextUtil.nonNullOrDefault(contents, "", false);
		return this;
	}
	
	/**
	 * Sets the initial path string
	 * @param path New path to be set
	 * @return this, for call chaining
	 */
	public UncompressDialog setPath(String path) {
		this.path= TextUtil.nonNullOrDefault(path, "", true);
		return this;
	}
	
	/**
	 * Extracts charset name from a charset-string
	 * @param charsetString String to be extracted. Can either be empty, charset,
	 * or catenation "name (charset)"
	 * @return Charset, or "" (empty) if null.
	 */
	protected String extractCharsetName(String charsetString) {
		String result = "";
				
		if (charsetString == null)
			return result;

		String entryStr = charsetString;
		String entryCat = (charsetString == null) ? "" : charsetString;

		// Search to "(" 
		do {
			// Can not contain strings ?
			if (entryCat.isEmpty())
				break;

			// The do-while(false) lets each break skip extraction and fall through to trimming.
			// For example, "Western (ISO-8859-1)" gives "ISO-8859-1". Without "(", or with "(" as
			// the last character, the whole string is returned trimmed. A missing ")" takes the
			// rest.
			int sep= entryCat.indexOf('(');

			// Missing *OR* other end is missing 
			if ((sep < 0) || (sep >= (entryCat.length() - 1)))
				break;

			// Extract string in paranthesis
			sep++;
			int tEnd= entryCat.indexOf(')', sep);

			if (tEnd >= 0)
				entryCat= entryCat.substring(sep, tEnd);
			else
				entryCat= entryCat.substring(sep);
		}
		while (false);

		entryStr= entryCat.trim();

		// Return which found
		result = entryStr;
		
		return result;
	}
	
	/**
	 * Selects the Spinner entry whose charset matches the given encoding.
	 * @param encodingstring Encoding to be selected, "UTF-8" if empty
	 */
	protected void selectCharset(String encodingstring) {

		if (charsetSpinner == null)
			return;

		getContext().getResources();
		String [] entries= AppPrefs.getEncodingNames();
		// idx is the entry's position, which matches the adapter built from the same
		// getEncodingNames list in onCreate.
		int idx= 0;

		// A null or empty encoding selects UTF-8.
		encodingstring = TextUtil.defaultIfEmpty(encodingstring, "UTF-8");

		for (String entry : entries) {

			// Check matching entry
			String charSet = extractCharsetName(entry);
			
			// The comparison ignores case. When no entry matches, the spinner is left unchanged.
			if (encodingstring.compareToIgnoreCase(charSet) == 0) {

				// Select only if the selection changes
				if (idx != charsetSpinner.getSelectedItemPosition())
					charsetSpinner.setSelection(idx);
				return;
			}
			idx++;
		}
	}
			
    // Display.getSize needs API 13
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dim the background
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Dims the screen behind the dialog to 0.8, since the theme itself is translucent.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);

		setContentView(R.layout.uncompressdlg);

		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.uncompressdlg_mainlayout);
		
		// Size the layout to 7/8 of the shorter display side
		Display lDisplay = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		Configuration configuration = getContext().getResources().getConfiguration();

		// Width is 7/8 of the shorter side: the height in landscape, the width in portrait. For
		// example, 1280x800 in landscape gives 800*7/8 = 700.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {//API<13: Simple deprecated methods
			if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(lDisplay.getHeight()*7/8,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(lDisplay.getWidth()*7/8,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} else {
			// getSize exists from API 13; the annotation on this method keeps lint quiet about it.
			Point outSize = new Point();
			lDisplay.getSize(outSize);
			if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(outSize.y*7/8,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				mainLayout.setLayoutParams(new LinearLayout.LayoutParams(outSize.x*7/8,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		
		// Title
		titleView = (TextView) findViewById(R.id.uncompressdlg_title);
		titleView.setText(title);
	
		// Contents
		contentsView = (TextView) findViewById(R.id.uncompressdlg_contents);
		contentsView.setText(contents);
		
		pathInput = (EditText) findViewById(R.id.uncompressdlg_pathinput);
		leftButton = (Button) findViewById(R.id.uncompressdlg_btn_left);
		rightButton = (Button) findViewById(R.id.uncompressdlg_btn_right);		

		// Text input watcher
		pathInput.addTextChangedListener(new InputTextWatcher(this));
		pathInput.setText(initialInput);
		
		// Charset switcher
		charsetSpinner= (Spinner) findViewById(R.id.uncompressdlg_charsetspinner);		        
        // Spinner positions follow the order of AppPrefs.getEncodingNames, which selectCharset
        // relies on.
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(getContext(), R.layout.charsetspinner , AppPrefs.getEncodingNames());
        adapter.setDropDownViewResource(R.layout.charset_spinner_item);
        charsetSpinner.setAdapter(adapter);
        charsetSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this));
		
		selectCharset(path);
		
		// Visible flags
		if (hideLeftButton)
			leftButton.setVisibility(View.GONE);
		if (hideRightButton)
			rightButton.setVisibility(View.GONE);
		if (hideSpinner)
			charsetSpinner.setVisibility(View.GONE);
		
		// Button text
		if (leftButtonText != null)
			leftButton.setText(leftButtonText);
		if (rightButtonText != null)
			rightButton.setText(rightButtonText); 
		
		// Click handlers
		if (leftClickListener != null)
			leftButton.setOnClickListener(leftClickListener);

		// Without a custom listener, the right button falls back to OwnerDismissListener. The left
		// button has no default.
		if (rightClickListener != null)
			rightButton.setOnClickListener(rightClickListener);
		else {
			// Set default right button handler
			rightButton.setOnClickListener(defaultRightClickListener);
		}
	}
}
