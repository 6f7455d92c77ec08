/*
 * Edit text whose attribute-set constructor posts a ClearButtonSetup for itself, to run later on
 * the UI thread; the one-argument constructor does not.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SFLClearableEditText extends EditText {

	public SFLClearableEditText(Context context) {
		super(context);
	}

	public SFLClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
		post(new ClearButtonSetup(this));
	}
}
