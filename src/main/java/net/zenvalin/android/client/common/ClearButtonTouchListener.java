/*
 * Handles touches on the edit text for the clear button. When no right-hand drawable is shown, it
 * resizes the drawable and applies it again. Otherwise a finger lifted over the button area
 * empties the field and hides the button. It always returns false, so the edit text still handles
 * every touch itself.
 */
package net.zenvalin.android.client.common;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ClearButtonTouchListener implements View.OnTouchListener {
    private final Drawable x;
    private final float density;
    final ClearButtonSetup owner;
    
    ClearButtonTouchListener(ClearButtonSetup owner, Drawable x, float density) {
        this.owner = owner;
        this.x = x;
        this.density = density;
    }
    
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // Index 2 is the right drawable; this branch runs on any action and reads the height again
        // in case the field was laid out after setup.
        if ( null == owner.editText.getCompoundDrawables()[2] ) {
            String str = owner.editText.getText().toString();

            int drawableHeight = 
                owner.editText.getHeight() - 
                owner.editText.getPaddingTop() - 
                owner.editText.getPaddingBottom();
            
            x.setBounds(0, 0, 
                    (int)(15 * density) + drawableHeight, drawableHeight );
            
            Drawable displayedDrawable = "editing".equals( "never" )          ? null
                              : "editing".equals( "always" )         ? x
                              : "editing".equals( "editing" )        ? (str.equals("") ? null : x)
                              : "editing".equals( "unlessEditing" )  ? (str.equals("") ? x : null)
                              : null;
            owner.editText.setCompoundDrawables( null, null, displayedDrawable, null );
         }
         else {
            if ( event.getAction() == MotionEvent.ACTION_UP ) {
                int firstBound = x.getBounds().width();
                
                // Left edge of the hit area is 15 density pixels plus the width, minus the right
                // padding and the drawable width. Example: width 400, padding 10, drawable 70 and
                // density 2 give 30+400-10-70 = 350, so only touches right of x = 350 clear the
                // field.
                int secondBound = (int)(15 * density) + owner.editText.getWidth() - 
                    owner.editText.getPaddingRight() - firstBound ;
                
                if ( event.getX() > secondBound ) {
                    Drawable displayedDrawable = "editing".equals( "never" )         ? null
                                      : "editing".equals( "always" )        ? x
                                      : "editing".equals( "editing" )       ? null
                                      : "editing".equals( "unlessEditing" ) ? x
                                      : null;
                    
                    // setText fires the text watcher, which also removes the drawable for the now
                    // empty text.
                    owner.editText.setText("");
                    owner.editText.setCompoundDrawables( null, null, displayedDrawable, null );
                }
            }
         }
         return false;
    }
}
