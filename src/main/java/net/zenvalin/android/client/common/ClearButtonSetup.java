/*
 * Sets up a clear button on an edit text when run. It sizes the close drawable from the field's
 * height, shows it at the right only while the field has text, and installs a touch listener and a
 * text watcher that both reach the field through this object. A missing drawable ends the run
 * early, so no listeners are added then.
 */
package net.zenvalin.android.client.common;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import net.zenvalin.android.clnt.R;

class ClearButtonSetup implements Runnable {
    final SFLClearableEditText editText;
    
    ClearButtonSetup( SFLClearableEditText editText ) {
        this.editText = editText;
    }
    
    @Override
    public void run() {
        String tag = editText.getText().toString();
        
        DisplayMetrics dm = editText.getContext()
                .getResources().getDisplayMetrics();
            
        float density = 0;
        // A zero density is taken as 1.0, and the value is written back into the display metrics.
        density = ( 0.0F == dm.density ) ? 1.0F : dm.density;
        dm.density = density;
        
        Drawable displayedDrawable = editText.getResources()
            .getDrawable(R.drawable.log_inputbox_close);
        
        // getHeight is zero before layout, which leaves the drawable with no height; e.g. height
        // 60 with padding 10 top and 10 bottom gives 40.
        int drawableHeight = editText.getHeight() -
            editText.getPaddingTop() - editText.getPaddingBottom();
        
        if ( null == displayedDrawable ) {
            return;
        }

        // The width adds 15 density-scaled pixels to the height; at density 2 and height 40 the
        // bounds are 70 by 40.
        displayedDrawable.setBounds(0, 0, 
                (int)(15 * density) + drawableHeight, drawableHeight);
        
        // The clear button mode is fixed to "editing": shown only while there is text
        Drawable shownDrawable = "editing".equals( "never"         ) ? null
                          : "editing".equals( "always"        ) ? displayedDrawable
                          : "editing".equals( "editing"       ) ? (tag.equals("") ? null : displayedDrawable)
                          : "editing".equals( "unlessEditing" ) ? (tag.equals("") ? displayedDrawable : null)
                          : null;
        editText.setCompoundDrawables( null, null, shownDrawable, null );
        editText.setOnTouchListener( new ClearButtonTouchListener( this, 
                displayedDrawable, density ) );
        editText.addTextChangedListener( new ClearButtonTextWatcher(this, displayedDrawable));
    }
}
