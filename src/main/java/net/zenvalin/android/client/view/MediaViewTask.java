/*
 * Delivers a media file lookup result to the search result activity and shows the quality
 * selection dialog. onResult takes the raw result and posts a copy of this task, carrying that
 * result and the same path and flags, to the activity's handler. onSuccess, onCancelled and
 * onError are the InfoCallbackRunnable hooks overridden here. onSuccess resets and then fills
 * activity.fileDoneListener and thumbnailListener, which the activity shares with the dialog,
 * before showing it.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MediaQualitySelectDialog;
import net.zenvalin.android.response.MediaFileResponse;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * MediaViewTask receives the media file details and shows the media quality dialog
 */
class MediaViewTask extends InfoCallbackRunnable {

    /**
     * The play options are carried unchanged into each copy that onResult posts.
     */
    final SFLPTPFSSearchResultActivity activity;
    boolean autoPlay = false;
    Uri mediaUri = null;
    Uri thumbUri = null;
    File localFile = null;

    MediaViewTask(SFLPTPFSSearchResultActivity activity, BaseResponse resInfo, String fullPath, boolean showRequestDialog, boolean timeOffset, boolean autoPlay, Uri mediaUri, Uri thumbUri, File localFile) {
        super(activity, resInfo, fullPath, showRequestDialog, timeOffset);
        this.activity = activity;

        this.autoPlay = autoPlay;
        this.mediaUri = mediaUri;
        this.thumbUri = thumbUri;
        this.localFile = localFile;
    }

    /**
     * The result is cast to BaseResponse for the posted copy, and MRET_SUCCESS is returned
     * whatever the result's own code is.
     */
    @Override
    public ResultCode onResult(NameFilter result) {
        // trigger next step
        activity.getHandler().post(new MediaViewTask(activity, (BaseResponse) result, path, showBusy, runHook, autoPlay, mediaUri, thumbUri, localFile));

        return ResultCode.MRET_SUCCESS;
    }

    @Override
    protected void onSuccess(BaseResponse result2) {
        Resources rs = activity.getResources();
        activity.dismissProgressDialog();

        MediaQualitySelectDialog dialog = new MediaQualitySelectDialog(activity);

        String name = path;

        String nameMedium = null;
        String nameHigh = null;
        String nameLow = null;

        // HIGH stays the selected quality when the result is null or is not a MediaFileResponse.
        int selectedQuality = MediaQuality.HIGH.getValue();

        // clear out media
        activity.fileDoneListener.setParams(path, mediaUri, thumbUri, localFile, false, false, false);
        activity.fileDoneListener.setOutOfSpace(false);

        if (result2 != null) {
            if (result2 instanceof MediaFileResponse) {
                MediaFileResponse mediaResponseInf = (MediaFileResponse) result2;
                selectedQuality = mediaResponseInf.getSelectedQuality();

                if (mediaResponseInf.hasEncodings()) {
                    // The labels are loaded only when resources are available; otherwise they stay
                    // null while the listener flags below are still set.
                    if (rs != null) {

                        if (mediaResponseInf.hasHighEncoding()) {
                            nameHigh = rs.getString(R.string.mediaquality_high_encoded);
                        }

                        if (mediaResponseInf.hasMediumEncoding()) {
                            nameMedium = rs.getString(R.string.mediaquality_medium_encoded);
                        }

                        if (mediaResponseInf.hasLowEncoding()) {
                            nameLow = rs.getString(R.string.mediaquality_low_encoded);
                        }
                    }

                    activity.fileDoneListener.setParams(path, mediaUri, thumbUri, localFile, mediaResponseInf.hasHighEncoding(), mediaResponseInf.hasMediumEncoding(), mediaResponseInf.hasLowEncoding());
                }

                // switch checkbox
                activity.fileDoneListener.setOutOfSpace(mediaResponseInf.isOriginalChecked());
            }

        }

        activity.thumbnailListener.setFileName(path);

        // An option is hidden when its value is above selectedQuality. Selection rule: below
        // LOW picks ORIGINAL, below MEDIUM picks LOW, anything else picks MEDIUM.
        dialog.setHideHigh(MediaQuality.HIGH.getValue() > selectedQuality)
                .setHideMedium(MediaQuality.MEDIUM.getValue() > selectedQuality)
                .setHideLow(MediaQuality.LOW.getValue() > selectedQuality)
                .setQuality(selectedQuality < MediaQuality.LOW.getValue() ? MediaQuality.ORIGINAL : (selectedQuality < MediaQuality.MEDIUM.getValue() ? MediaQuality.LOW : MediaQuality.MEDIUM))
                .setHighText(nameHigh)
                .setMediumText(nameMedium)
                .setLowText(nameLow)
                .setContents(rs == null ? "" : rs.getString(R.string.mediaquality_play_select_msg))
                .setDialogTitle(name == null ? "" : TextUtil.baseName(name))
                .setRightListener(activity.fileDoneListener)
                .setOriginalCheckedListener(activity.thumbnailListener)
                .show();

    }

    @Override
    protected void onCancelled(BaseResponse result) {
        Resources rs = activity.getResources();
        // The toast names only the base name of the path.
        Toast.makeText(activity, rs.getString(R.string.viewmediafile_cancel_msg_f, TextUtil.baseName(path)), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onError(BaseResponse result) {
        Resources rs = activity.getResources();

        // A null result, or a code other than these two, gets the generic failure message naming
        // the file.
        if (result != null && ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode()) {
            activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.device_notconnected_msg), 0, true);
        } else if (result != null && ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode()) {
            activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.zenvalin_file_server_disabled_msg), 0, true);
        } else {
            activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(path)), 0, true);
        }
    }

}
