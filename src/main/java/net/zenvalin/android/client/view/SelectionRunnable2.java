package net.zenvalin.android.client.view;

class SelectionRunnable2 implements Runnable {
    final SFLJobHistoryActivity activity;
    private final int position;

    SelectionRunnable2(SFLJobHistoryActivity jobHistoryActivity, int index) {
        activity = jobHistoryActivity;
        position = index;
    }

    @Override
    public void run() {
        // Both spinners get the same index so the two filter views stay in step.
        activity.filterSpinner.setSelection(position);
        activity.verticalFilterSpinner.setSelection(position);
    }
}
