/*
 * Abstract base for list screens whose content comes from a fetch. It sizes icons and thumbnails
 * by view mode and display density, disables paste and file operations, and tracks a running fetch
 * so that hasActiveOperation reports it. beginFetch sets the fetching flag, and finishFetch clears
 * it together with loadingMore; subclasses supply the fetch path and a loading-pending check.
 * onCreate hides the horizontal scroll view, shows the media bucket spinner and sets the title
 * from getFetchPath.
 */
package net.zenvalin.android.client.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import app.archive.IoUtils;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.android.client.common.MediaUtils;

public abstract class SFLBaseContentListActivity extends SFLBaseExplorerActivity
{
    /**
     * Stays 0 until onCreate reads the display density; the sizing code treats 0 as a scale of 1.
     */
    private float displayDensity = 0.0f;
    Spinner mediaBucketSpinner = null;

    boolean fetching = false;
    IntentCallback fetchListener = new ContentListPasteIntentConfigurer(this);
    boolean pendingRefresh = false;
    boolean loadingMore = false;

    @Override
    protected void onDirectoryReady()
    {
        // Clears pendingRefresh, then shows a cancelable request dialog whose cancel goes to a
        // ContentListCancelListener.
        pendingRefresh = false;

        super.showCancelableRequest(new ContentListCancelListener(this));
    }

    @Override
    protected void updatePasteMenu()
    {
        super.updatePasteMenu();

        // Runs after the superclass update, so paste stays disabled whatever the superclass chose.
        this.setPasteEnabled(false);
    }

    @Override
    protected void onExitRequested()
    {
        // Pops the task and finishes only when the paste menu is visible or a task is busy;
        // otherwise an exit request does nothing.
        if (isPasteMenuVisible() || isTaskBusy())
        {
            getApp().popTask();
            finish();
        }
    }

    protected abstract boolean isLoadingPending();
    protected abstract String getFetchPath();

    @Override
    protected void setFileIcon(int iconID, ImageView curImage)
    {
        if (curImage != null)
        {
            ViewGroup.LayoutParams params = curImage.getLayoutParams();

            // For example, a density of 2.0 gives 100x100 px in grid mode and 80x80 px in list
            // mode. FIT_CENTER scales the icon into the grid box, while CENTER leaves list icons
            // unscaled.
            float scaleFactor = (0.0f != displayDensity ? displayDensity : 1.0f);
            if (ViewMode.MODE_GRID == getSelectedViewMode())
            {
                params.width = (int)(50 * scaleFactor);
                params.height = (int)(50 * scaleFactor);

                curImage.setLayoutParams(params);
                curImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else
            {
                params.width = (int)(40 * scaleFactor);
                params.height = (int)(40 * scaleFactor);

                curImage.setLayoutParams(params);
                curImage.setScaleType(ImageView.ScaleType.CENTER);
            }

            curImage.setImageResource(iconID);
        }
    }

    @Override
    protected void setThumbnail(Bitmap albumArt, ImageView curImage)
    {
        if (((albumArt != null)) && (curImage != null))
        {
            ViewGroup.LayoutParams params = curImage.getLayoutParams();

            int imageSize;

            float scaleFactor = ((0.0f != displayDensity) ? displayDensity : 1.0f);
            if (ViewMode.MODE_GRID == getSelectedViewMode())
            {
                // For example, a density of 1.5 gives 108 px in grid mode and 72 px in list mode;
                // the int cast truncates any fraction.
                imageSize = (int)(72 * scaleFactor);
            }
            else
            {
                imageSize = (int)(48 * scaleFactor);
            }

            params.height = imageSize;
            params.width = imageSize;

            curImage.setLayoutParams(params);
            curImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // If the circular conversion returns null, the view keeps its previous image, even
            // though its size has already changed.
            Bitmap circaBook = MediaUtils.toCircleBitmap(albumArt);
            if (circaBook != null)
            {
                curImage.setImageBitmap(circaBook);
            }
        }
    }

    @Override
    protected final boolean handleFileOperation(FileOperation file)
    {
        // Final and returning false, so file operations are never handled by this class or its
        // subclasses.
        return false;
    }

    protected Spinner getBucketSpinner()
    {
        // Finds the spinner once and makes sure it is visible; the result is null when the layout
        // has no such view.
        if (mediaBucketSpinner == null)
        {
            mediaBucketSpinner = (Spinner)findViewById(R.id.sflfilelist_mediabucketlist);
            if (mediaBucketSpinner != null)
            {
                if (mediaBucketSpinner.getVisibility() != View.VISIBLE)
                {
                    mediaBucketSpinner.setVisibility(View.VISIBLE);
                }
            }
        }

        return mediaBucketSpinner;
    }

    protected boolean isFetching()
    {
        return fetching;
    }

    protected void beginFetch()
    {
        fetching = true;
    }

    protected void finishFetch()
    {
        IoUtils.reportMessage(">>>>>> fetch Done ..............");

        fetching = false;
        loadingMore = false;
    }

    @Override
    protected boolean hasActiveOperation()
    {
        // Adds a running fetch and pending loading to the superclass check.
        return super.hasActiveOperation() || isFetching() || isLoadingPending();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If reading the density fails, displayDensity stays 0 and all sizes use a scale of 1.
        try
        {
            displayDensity = getResources().getDisplayMetrics().density;
        }
        catch(Exception e)
        {
        }

        View horizontalView = findViewById(R.id.sflfilelist_hscrollview);
        if (horizontalView != null)
        {
            horizontalView.setVisibility(View.GONE);
        }

        mediaBucketSpinner = (Spinner)findViewById(R.id.sflfilelist_mediabucketlist);
        if (mediaBucketSpinner != null)
        {
            mediaBucketSpinner.setVisibility(View.VISIBLE);
        }

        // The title shows the subclass's fetch path, and a PathSelectClickListener is attached to
        // it.
        setupTitle(getFetchPath(), new PathSelectClickListener(this), false);
    }

    //tag this screen is registered under with the application
    @Override
    protected String getScreenTag()
    {
        return "filelistactivity";
    }
}
