package net.zenvalin.android.client.view;

import android.text.Editable;
import android.text.TextWatcher;

import net.zenvalin.android.clnt.R;

/** <p>TextWatcher for the search term.
 * </p><ol><li>If the search term is empty and the advanced check box is missing or checked,
 *  the search button shows the help label (R.string.searchhelp)</li>
 *  <li>Otherwise the search button shows the search label (R.string.search)</li>
 *  </ol>
 *  @see #activity
 */
class SearchTextWatcher implements TextWatcher {
    final SFLBaseExplorerActivity activity;
    
    SearchTextWatcher(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    /**
     * Only the final text matters, so the other two callbacks do nothing.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    public void onTextChanged(CharSequence newText, int start, int before, int count) {
    }
    public void afterTextChanged(Editable text) {
        // A null text or a missing search button leaves the label unchanged.
        if (null != text && activity.searchStartButton != null) {
            final String input = text.toString();
            // Whitespace counts as input, so "  " shows the search label rather than the help
            // label.
            if (input.isEmpty() && 
                    (activity.searchAdvanceCheck == null || activity.searchAdvanceCheck.isChecked())) {
                activity.searchStartButton.setText(R.string.searchhelp);
            } else {
                activity.searchStartButton.setText(R.string.search);
            }
        }
    }
}
