/*
 * Applies the activity's selected sort order when a spinner item is picked; setSuppressNext(false)
 * skips one such application, after which the flag goes back to true.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;

import app.archive.IoUtils;
import net.zenvalin.store.SortOrder;

class SortOrderListener implements AdapterView.OnItemSelectedListener {
    final SFLBaseExplorerActivity activity;

    /**
     * When false, the next in-range selection is ignored; both callbacks reset it to true.
     */
    boolean applySortOnSelect = true;

    SortOrderListener(SFLBaseExplorerActivity activity) {
        applySortOnSelect = true;
        this.activity = activity;
    }

    public void setSuppressNext(boolean flag) {
        applySortOnSelect = flag;
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // Positions outside multiSelectFlags are ignored without resetting the flag; for position
        // 2, multiSelectFlags[2] decides whether the order is applied with multi-select.
        if (position >= 0 && position < SFLBaseExplorerActivity.multiSelectFlags.length) {
            SortOrder sortOrder = activity.getSelectedSortBy();
            boolean multiSelect = SFLBaseExplorerActivity.multiSelectFlags[position];

            if (activity.sortOrderSpinner == parent) {
            }

            if (applySortOnSelect) {
                activity.applySortOrder(sortOrder, multiSelect);
            }
            applySortOnSelect = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        IoUtils.reportMessage(">>>> NothingSelected for SortOrder Spinner");
        applySortOnSelect = true;
    }
}
