/*
 * Handles the reply to a media file-info request and turns it into a quality-selection dialog for
 * playback. onResult runs where the reply arrives and posts a fresh copy of this handler, holding
 * the reply, to the activity's list handler. That copy then dispatches to onSuccess, onCancel or
 * onFailure. onSuccess writes the path, URIs and streaming flags into the activity's shared
 * playClickListener and originalCheckedListener before showing the dialog, because the dialog's
 * right button uses that listener.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MediaQualitySelectDialog;
import net.zenvalin.android.response.MediaFileResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class MediaViewResultHandler extends FileInfoRequest
{

    boolean quiet = false;
    /**
     * orignalUri, magicUri and deriveFile are not used here directly; onSuccess hands them to
     * playClickListener.configure.
     */
    Uri orignalUri = null;
    Uri magicUri = null;
    File deriveFile = null;

    MediaViewResultHandler(SFLPTPFSFileListActivity act, BaseResponse result, String remotePath, boolean beCrypt, boolean derive,
            boolean quiet, Uri orignalUri, Uri magicUri, File deriveFile)
    {
        super(act, result, remotePath, beCrypt, derive);

        this.quiet = quiet;
        this.orignalUri = orignalUri;
        this.magicUri = magicUri;
        this.deriveFile = deriveFile;
    }

    @Override
    public ResultCode onResult(NameFilter e)
    {
        // The cast throws ClassCastException if e is not a BaseResponse. Posting a copy rather
        // than acting here moves the dialog work onto the thread behind getListHandler.
        activity.getListHandler().post(
                new MediaViewResultHandler(activity, (BaseResponse) e, path, showProgress, runAfter, quiet, orignalUri, magicUri, deriveFile));

        return ResultCode.MRET_SUCCESS;
    }

    @Override
    protected void onSuccess(BaseResponse response)
    {
        Resources res = activity.getResources();
        activity.dismissAlert();

        MediaQualitySelectDialog d = new MediaQualitySelectDialog(activity);
        String highQualityText = null;
        String mediumQualityText = null;
        String lowQualityText = null;
        // Fallback used when the reply is not a MediaFileResponse. With HIGH's own value, the High
        // option is never hidden by the comparison below.
        int currentQuality = MediaQuality.HIGH.getValue();

        // The shared listener is reset to no streaming and enough space first. Otherwise a
        // non-media or non-streaming reply would leave the flags from the previous file in place.
        activity.playClickListener.configure(path, orignalUri, magicUri, deriveFile, false, false, false);
        activity.playClickListener.setOutOfSpace(false);
        if (response != null && response instanceof MediaFileResponse)
        {
            MediaFileResponse mres = (MediaFileResponse) response;
            currentQuality = mres.getQuality();
            if (mres.isStreaming())
            {
                // Labels stay null unless the reply is streaming, the resources exist and that
                // quality is being streamed.
                if (res != null)
                {
                    highQualityText = mres.isHighStreaming() ? res.getString(R.string.mediaquality_high_encoded) : null;
                    mediumQualityText = mres.isMediumStreaming() ? res.getString(R.string.mediaquality_medium_encoded) : null;
                    lowQualityText = mres.isLowStreaming() ? res.getString(R.string.mediaquality_low_encoded) : null;
                }

                activity.playClickListener.configure(path, orignalUri, magicUri, deriveFile, mres.isHighStreaming(), mres.isMediumStreaming(), mres.isLowStreaming());
            }
            activity.playClickListener.setOutOfSpace(mres.isOutOfMkFileSpace());
        }

        activity.originalCheckedListener.setFileName(path);

        // An option is hidden when its quality value is above currentQuality. The preselected
        // quality is ORIGINAL below LOW's value, LOW below MEDIUM's, and MEDIUM otherwise, so HIGH
        // is never preselected.
        d.setHideHigh(MediaQuality.HIGH.getValue() > currentQuality).setHideMedium(MediaQuality.MEDIUM.getValue() > currentQuality)
                .setHideLow(MediaQuality.LOW.getValue() > currentQuality)
                .setQuality(
                        currentQuality < MediaQuality.LOW.getValue() ? MediaQuality.ORIGINAL : (currentQuality < MediaQuality.MEDIUM.getValue() ? MediaQuality.LOW
                                : MediaQuality.MEDIUM)).setHighText(highQualityText).setMediumText(mediumQualityText).setLowText(lowQualityText)
                .setContents(res == null ? "" : res.getString(R.string.mediaquality_play_select_msg))
                .setDialogTitle(path == null ? "" : TextUtil.baseName(path)).setRightListener(activity.playClickListener)
                .setOriginalCheckedListener(activity.originalCheckedListener).show();
    }

    @Override
    protected void onCancel(BaseResponse response)
    {
        Resources res = activity.getResources();
        Toast.makeText(activity, res.getString(R.string.viewmediafile_cancel_msg_f, TextUtil.baseName(path)), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onFailure(BaseResponse response)
    {
        Resources res = activity.getResources();
        // Peer-not-found and server-disabled get dedicated messages. A null response or any other
        // code falls through to the generic failure text naming the file.
        if (response != null && ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == response.getResCode())
        {
            activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);
        }
        else if (response != null && ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == response.getResCode())
        {
            activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.zenvalin_file_server_disabled_msg), 0, true);
        }
        else
        {
            activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.viewmediafile_fail_msg_f, TextUtil.baseName(path)), 0, true);
        }
    }
}
