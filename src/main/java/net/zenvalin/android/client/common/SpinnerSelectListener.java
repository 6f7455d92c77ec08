package net.zenvalin.android.client.common;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * An OnItemSelectedListener that cleans up the text of the selected item, shows the result
 * in the spinner and stores it in its owner dialog.
 */
class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

  final UncompressDialog owner;
  SpinnerSelectListener(final UncompressDialog owner) {
    this.owner = owner;
  }

  /**
   * Reads the spinner's first child, its shown TextView, not the view argument; rewrites its text
   * with extractCharsetName and stores that as owner.path.
   */
  @Override
  public void onItemSelected(final AdapterView parent, View view, int i, long id) {
    TextView tv = (TextView)parent.getChildAt(0);
    String tempPath =  tv.getText().toString();
    tempPath = owner.extractCharsetName(tempPath);
    tv.setText(tempPath);
    this.owner.path = tempPath;
  }

  @Override
  public void onNothingSelected(AdapterView parent) {
  }

}
