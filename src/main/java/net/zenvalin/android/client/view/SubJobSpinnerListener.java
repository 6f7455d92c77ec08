/*
 * Reacts to a selection in either spinner on the history screen by storing the chosen index and
 * its ResultCode in the activity. Unless the next selection was suppressed, it clears the adapter
 * and reloads from the start. suppressSelection only covers the next selection, because every
 * onItemSelected call resets the flag.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;

import app.archive.ResultCode;

/**
 * Listener for sub job spinner item selection on history screen.
 */
class SubJobSpinnerListener implements AdapterView.OnItemSelectedListener{
    final SFLSubJobHistoryActivity activity;
    /**
     * True only until the next onItemSelected call, which clears it whatever happens.
     */
    private boolean ignoreSelection;

    /**
     * Creates instance of SubJobSpinnerListener.
     * @param parent SFLSubJobHistoryActivity instance.
     */
    SubJobSpinnerListener(SFLSubJobHistoryActivity parent){
        activity = parent;
        ignoreSelection = false;
    }

    /**
     * Update flag to skip reloading on the next item selection.
     */
    public void suppressSelection(){
        // Call this before changing the selection from code, so that the change does not trigger a
        // reload.
        ignoreSelection = true;
    }

    /**
     * Update flag to reload on item selection.
     */
    public void resumeSelection(){
        ignoreSelection = false;
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {

        // The index is kept so the activity can restore the same choice later.
        activity.selectedFilterIndex = i;
        // The spinner position indexes resultCodes directly, so a position past its length throws.
        ResultCode newVal = SFLSubJobHistoryActivity.resultCodes[i];

        if( activity.statusSpinner == adapterView ){

            if( (null == newVal) ||
                    (ResultCode.MRET_SUCCESS == newVal) ||
                    (ResultCode.MRET_PENDING == newVal) ){
            }else{
                if( (null == newVal) ||
                        (ResultCode.MRET_SUCCESS == newVal) ||
                        (ResultCode.MRET_PENDING == newVal) ){
                    newVal = ResultCode.MRET_ERR_CANCELED;
                }
            }
        }else{
            if( (null == newVal) ||
                    (ResultCode.MRET_SUCCESS == newVal) ||
                    (ResultCode.MRET_PENDING == newVal) ){
            }else{
                if( (null == newVal) ||
                        (ResultCode.MRET_SUCCESS == newVal) ||
                        (ResultCode.MRET_PENDING == newVal) ){
                    newVal = ResultCode.MRET_ERR_CANCELED;
                }
            }
        }

        // HistoryPageLoadTask reads this value to pick the index lookup or the filtered scan.
        activity.filterValue = newVal;

        if( !ignoreSelection ){
            if(null != activity.historyAdapter)
                activity.historyAdapter.clear();
            // The reload starts again at entry 0, asking for 50 entries counted from 0 at offset
            // 0.
            activity.startLoading(0, 50, 0, 0);
        }

        ignoreSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {

    }
}
