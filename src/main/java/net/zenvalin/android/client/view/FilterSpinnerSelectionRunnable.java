/*
 * Runnable that applies one stored index to both the horizontal and the vertical filter spinner of
 * the job history activity, so the two stay in step.
 */
package net.zenvalin.android.client.view;

class FilterSpinnerSelectionRunnable implements Runnable {
    final SFLJobHistoryActivity activity;
    private final int position;

    FilterSpinnerSelectionRunnable(SFLJobHistoryActivity jobHistoryActivity, int index) {
        activity = jobHistoryActivity;
        position = index;
    }

    @Override
    public void run() {
        activity.filterSpinner.setSelection(position);
        activity.verticalFilterSpinner.setSelection(position);
    }
}
