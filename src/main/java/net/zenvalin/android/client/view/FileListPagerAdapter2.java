package net.zenvalin.android.client.view;

import android.content.Intent;
import android.support.v4.view.bo;
import android.support.v4.view.dw;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zenvalin.android.clnt.R;

/**
 * One page in PASTE mode, otherwise two, where selecting page 0 leaves this activity.
 */
class FileListPagerAdapter2 extends bo implements dw {
    final SFLLocalFSFileListActivity activity;
    private ViewGroup pageView = null;

    FileListPagerAdapter2(SFLLocalFSFileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int a() {
        if (activity.fileHandleMode == FileHandleMode.PASTE) {
            return 1;
        }

        return 2;
    }

    @Override
    public void a(View view, int arg1, Object object) {
    }

    @Override
    public Object a(ViewGroup view, int index) {
        // Outside PASTE mode, page 0 is inflated once, added to the container and reused. Other
        // cases return the existing sflfilelist_pagerpage view from the container. An
        // OutOfMemoryError returns null.
        View pageView = null;

        try {
            if (activity.fileHandleMode == FileHandleMode.PASTE) {
                pageView = view.findViewById(R.id.sflfilelist_pagerpage);
            } else {
                if (index == 0) {
                    if (null == this.pageView) {
                        this.pageView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.sflfilelistpage, null);
                        view.addView(this.pageView);
                    }

                    pageView = this.pageView;
                } else {
                    pageView = view.findViewById(R.id.sflfilelist_pagerpage);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return pageView;
    }

    @Override
    public void a(int arg0, float arg1, int arg2) {
    }

    @Override
    public void b_(int arg0) {
    }

    @Override
    public void c_(int arg0) {
        // Selecting the first page switches to the local content list
        if (activity.fileHandleMode == FileHandleMode.PASTE) {
            return;
        }

        // The other activity is started before this one finishes. The isFinishing() check keeps a
        // repeated selection from launching twice.
        if (arg0 < 1) {
            if (!activity.isFinishing()) {
                String mediaType = activity.getFilter();
                activity.getApp().resetState();
                Intent intent = new Intent(activity, SFLLocalContentListActivity.class);
                intent.putExtra("USERID", activity.userId);
                intent.putExtra("USERNAME", activity.userName);
                intent.putExtra("DEVINFO", activity.devInfo);

                // MEDIATYPE falls back to "video" when no filter is set. FILTER carries the raw
                // value, which may be null or empty.
                if (mediaType != null && (!mediaType.isEmpty())) {
                    intent.putExtra("MEDIATYPE", mediaType);
                } else {
                    intent.putExtra("MEDIATYPE", "video");
                }

                intent.putExtra("FILTER", activity.getFilter());
                intent.putExtra("HISTORYKEEP", false);
                intent.putExtra("FILEHANDLEMODE", activity.fileHandleMode);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    /**
     * Identity holds because a(ViewGroup, int) returns the view itself as the page object.
     */
    @Override
    public boolean a(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
