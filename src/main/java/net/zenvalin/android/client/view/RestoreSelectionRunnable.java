/*
 * Runnable that reapplies the explorer activity's saved sort-by, sort-order, charset and view-by
 * selections to its spinners. Each saved selection is applied both to its spinner and to the
 * matching v-prefixed spinner, so the two sets end up showing the same values. After that it posts
 * configChangeTask on the activity's handler with a 500 ms delay.
 */
package net.zenvalin.android.client.view;

/** helper to restore selections within sort spinners */
class RestoreSelectionRunnable implements Runnable {
    final SFLBaseExplorerActivity activity;

    RestoreSelectionRunnable(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    /**
     * setSuppressNext(false) is called on the three listeners before any selection is set;
     * viewBySpinner's listener is not touched here.
     */
    @Override
    public void run() {
        ((SFLBaseExplorerActivity) activity).sortByListener.setSuppressNext(false);
        ((SFLBaseExplorerActivity) activity).sortOrderListener.setSuppressNext(false);
        ((SFLBaseExplorerActivity) activity).charsetListener.setSuppressNext(false);

        ((SFLBaseExplorerActivity) activity).sortBySpinner.setSelection(((SFLBaseExplorerActivity) activity).sortBySelection);
        ((SFLBaseExplorerActivity) activity).sortOrderSpinner.setSelection(((SFLBaseExplorerActivity) activity).sortOrderSelection);
        ((SFLBaseExplorerActivity) activity).charsetSpinner.setSelection(((SFLBaseExplorerActivity) activity).charsetSelection);
        ((SFLBaseExplorerActivity) activity).vSortBySpinner.setSelection(((SFLBaseExplorerActivity) activity).sortBySelection);
        ((SFLBaseExplorerActivity) activity).vSortOrderSpinner.setSelection(((SFLBaseExplorerActivity) activity).sortOrderSelection);
        ((SFLBaseExplorerActivity) activity).vCharsetSpinner.setSelection(((SFLBaseExplorerActivity) activity).charsetSelection);
        ((SFLBaseExplorerActivity) activity).viewBySpinner.setSelection(((SFLBaseExplorerActivity) activity).viewBySelection);

        ((SFLBaseExplorerActivity) activity).getHandler().postDelayed(((SFLBaseExplorerActivity) activity).configChangeTask, 500L);
    }
}
