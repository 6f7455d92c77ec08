/*
 * Switches the search button's text when the checkbox changes. It shows searchhelp only when the
 * box is checked and the keyword input is empty, and search otherwise.
 */
package net.zenvalin.android.client.view;

import android.widget.CompoundButton;
import android.widget.EditText;

import net.zenvalin.android.clnt.R;

class SearchCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final SFLBaseExplorerActivity activity;
  SearchCheckedListener(SFLBaseExplorerActivity a) {
    activity = a;
  }
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Nothing changes when either the button or the keyword input is absent.
    if (activity.searchStartButton != null) {
      EditText filterInput = (EditText) activity.findViewById(R.id.sflfilelist_keywordinput);
      if (filterInput != null) {
        activity.searchStartButton.setText(isChecked && filterInput.getText().toString().isEmpty() == true ? R.string.searchhelp : R.string.search);
      }
    }
  }
}
