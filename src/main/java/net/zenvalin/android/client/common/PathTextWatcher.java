package net.zenvalin.android.client.common;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * this will allow us to overwrite the contents when the full path changes based on the input that came in
 *
 */
class PathTextWatcher implements TextWatcher {
    final PathInputDialog dialog;
    PathTextWatcher(PathInputDialog dg) { dialog = dg; }
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * This is attached only when the dialog has an extension.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
		// views may not be set up yet
		if (dialog.pathInput == null || dialog.contentsView == null) return;

		// The path is rebuilt from contentsText, the base path, each time rather than from the
		// view's text, so repeated edits do not pile up.
		String inputText = dialog.pathInput.getText().toString();
		
		if (inputText != null) {
			
			// show the combined path in the contents view
			dialog.contentsView.setText(dialog.buildPath(dialog.contentsText, inputText, dialog.extension));
			
		}
		
	}
	
}
