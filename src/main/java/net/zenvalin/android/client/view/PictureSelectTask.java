package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.clnt.R;

/**
 * Copies the selected picture in the background, then opens the crop screen.
 */
class PictureSelectTask extends AsyncTask {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of PictureSelectTask.
     * @param parent SFLUserAccountSettingActivity instance.
     */
    PictureSelectTask(SFLUserAccountSettingActivity parent){
        super();
        activity = parent;
    }

    /**
     * Expects params[0] as the source and params[1] as the destination. Fewer than two params or a
     * null file returns MRET_ERR_INVALID_PARM without copying.
     */
    protected ResultCode copyPicture(Object... params){

        File fromFile = null;
        File toFile = null;
        if( (null != params) && (params.length > 1) ){
            fromFile = (File)params[0];
            toFile = (File)params[1];
        }

        if( (null == fromFile) || (null == toFile) )
            return ResultCode.MRET_ERR_INVALID_PARM;

        return FileUtils.copyFile(fromFile, toFile);// copy picture
    }

    public void showCancelled(ResultCode rc){
        Resources resources = activity.getResources();
        activity.dismissRequestDialog();
        // Falls back to fixed text when resources are unavailable.
        Toast.makeText(activity, (resources == null) ? "canceled" : resources.getString(R.string.cancel_msg), Toast.LENGTH_SHORT).show();
    }

    public void showLoaded(ResultCode rc){
        Resources resources = activity.getResources();
        activity.dismissRequestDialog();
        //picture copied, open the crop screen
        if( ResultCode.MRET_SUCCESS == rc )
        {
            // The crop is only started after a successful copy. Request code 1 is what the
            // activity receives back with the cropped result.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(activity.tmpPicUri, "image/*");//crop the temporary picture file
            intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.tmpPicUri);// write the result to the same file

            intent.putExtra("scale", true);// set zooming and scaling
            // set output X and Y for option Width and Height
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            //set zooming rate of X and Y
            intent.putExtra("aspectX", 200);
            intent.putExtra("aspectY", 200);
            activity.startActivityForResult(intent, 1);// go crop

        } else {
            activity.showAlert("", (resources == null) ? "fail to load picture" : resources.getString(R.string.userpicselect_fail_msg), 0, true);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return copyPicture(params);
    }

    /**
     * showCancelled does not read the code, so a null result here still shows the cancel message.
     */
    @Override
    public void onCancelled(Object param){
        //cancel async task
        showCancelled((ResultCode) param);
    }

    @Override
    public void onPostExecute(Object param){
        showLoaded((ResultCode)param);
    }

    @Override
    public void onPreExecute(){
        // The dialog appears before the copy starts and is dismissed in both showLoaded and
        // showCancelled.
        activity.setRequestMessage((String)null);
        activity.showRequestDialog(0L);
    }
}
