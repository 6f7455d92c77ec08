/*
 * Keeps an UncompressDialog's contents view in step with its path input: after each edit, the
 * contents view is set to the owner's joinPath of its contents and the typed path.
 */
package net.zenvalin.android.client.common;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Updates the owner's contents view whenever the input text changes
 */
class InputTextWatcher implements TextWatcher {

  final UncompressDialog owner;
  InputTextWatcher(final UncompressDialog owner) {
    this.owner = owner;
  }

  @Override
  public void beforeTextChanged (CharSequence s, int start, int count, int after) { }
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}
  @Override
  public void afterTextChanged(Editable s) {
    // Does nothing until the owner has set up both views.
    if(this.owner.pathInput!=null && this.owner.contentsView!=null) {
      String rootPath = this.owner.pathInput.getText().toString();
      if(rootPath!=null) {
        this.owner.contentsView.setText(this.owner.joinPath(this.owner.contents, rootPath));
      }
    }
  }
}
