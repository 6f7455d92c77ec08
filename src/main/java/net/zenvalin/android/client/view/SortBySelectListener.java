/*
 * Spinner listener that maps the selected position to a SortOrder from
 * SFLBaseExplorerActivity.SORT_BY_ORDERS and applies it with the current ascending or descending
 * choice. The suppressNext flag, set from outside through setSuppressNext, decides whether a given
 * selection is applied, and it resets to true after each handled selection.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;

import app.archive.IoUtils;
import net.zenvalin.store.SortOrder;

class SortBySelectListener implements AdapterView.OnItemSelectedListener {
    final SFLBaseExplorerActivity activity;
    
    // when false, the next selection does not apply the sort order
    boolean suppressNext;
    
    SortBySelectListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
        
        // Starting at true means the first in-range selection is applied.
        suppressNext = true;
    }
    
    public void setSuppressNext(boolean flag) {
        suppressNext = flag;
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // An out-of-range position is ignored entirely, and the flag is not reset.
        if (position >= 0 && position < SFLBaseExplorerActivity.SORT_BY_ORDERS.length) {
            SortOrder order = SFLBaseExplorerActivity.SORT_BY_ORDERS[position];
            // fallback order is computed but not applied
            if ((activity.sortBySpinner == parent)) {
                if ((SortOrder.SortByName != order)
                        && (SortOrder.SortBySize != order)
                        && (SortOrder.SortByType != order)) {
                    SortOrder fallbackOrder = SortOrder.SortByMDate;
                }
            } else {
                if ((SortOrder.SortByName != order)
                    && (SortOrder.SortBySize != order)
                    && (SortOrder.SortByType != order)) {
                    SortOrder fallbackOrder = SortOrder.SortByMDate;
                }
            }
            if(suppressNext){
                boolean asc = activity.isSelectedSortOrderAsc();
                
                activity.applySortBy(order, asc);
            }
            
            // The flag is reset after each in-range selection, so setSuppressNext(false) skips
            // exactly one selection: after false, the first of two selections is ignored and the
            // second is applied.
            suppressNext = true;
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView parent) {
        IoUtils.reportMessage(">>>> NothingSelected for SortBy Spinner");
        suppressNext = true;
    }
}
