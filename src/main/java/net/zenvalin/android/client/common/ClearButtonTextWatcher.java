/*
 * Keeps the clear button in step with the text. After each change it either puts the drawable it
 * was given at the right of the owner's edit text or removes it, using the same fixed "editing"
 * rule as the setup.
 */
package net.zenvalin.android.client.common;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

class ClearButtonTextWatcher implements TextWatcher {
    private final Drawable x;
    final ClearButtonSetup owner;
    
    ClearButtonTextWatcher(ClearButtonSetup owner, Drawable x) {
        this.owner = owner;
        this.x = x;
    }
    
    @Override
    public void afterTextChanged(Editable s) {}
    @Override
    public void beforeTextChanged(CharSequence s, int start, 
            int count, int after) {}
 
    @Override
    public void onTextChanged(CharSequence s, int start, 
            int before, int count) {
        // Reads the field itself rather than s; with the mode fixed, empty text hides the button
        // and any text shows it.
        Drawable displayedDrawable = "editing".equals( "never" )          ? null
                          : "editing".equals( "always" )         ? x
                          : "editing".equals( "editing" )        ? (owner.editText.getText().toString().equals("") ? null : x)
                          : "editing".equals( "unlessEditing" )  ? (owner.editText.getText().toString().equals("") ? x : null)
                          : null;
         owner.editText.setCompoundDrawables( null, null, displayedDrawable, null );
    }
}
