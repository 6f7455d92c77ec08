/*
 * Account settings screen that shows the user id and nickname and lets the user edit account info,
 * change the password, delete the account or replace the profile picture. Each account action is
 * checked on the UI thread, calls resetBusyState to put up a cancellable request, then starts a
 * daemon worker thread. postUpdateUi and scheduleUiUpdate let other threads push UI refreshes onto
 * the main thread. In the picture flow, a camera capture (request code 0) is cropped (code 1) and
 * then uploaded, while a gallery pick (code 2) is handed with a fresh temp file to
 * PictureSelectTask. All steps share one temp file in tmpPicUri, which survives recreation through
 * the TMPPICURI saved-state key and is deleted on failure or when the screen finishes.
 */
package net.zenvalin.android.client.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.MenuDialogItem;

public class SFLUserAccountSettingActivity extends SFLBaseLogOnActivity {

	// main button of the view
	private Button modifyInfoButton = null;
	private Button changePasswordButton = null;
	private Button deleteUserButton = null;
	ImageView userPicView = null;
	Object taskLock = new Object();
	/**
	 * Cleared by resetBusyState each time a worker is started.
	 */
	boolean busy = false;
	CancellableRequest sessionTask = null;
	private MenuDialog picDialog = null;
	/**
	 * Handler() binds to the looper of the thread that constructs the activity, normally the main
	 * thread; scheduleUiUpdate posts through it.
	 */
	Handler uiHandler = new Handler();

	CancelCallback listener = new UserAccountSettingsCallback(this);

	PairItemClickListener deleteAction = new PairItemClickListener(this);
	SingleItemClickListener passwordAction = new SingleItemClickListener(this);
	DeviceClickListener infoAction = new DeviceClickListener(this);

	/**
	 * The picture menu entries are built once; showPictureMenu adds these same instances again
	 * each time it rebuilds the dialog.
	 */
	MenuDialogItem pickGalleryItem = new MenuDialogItem(Menu.NONE, 10,
			R.string.userpic_from_gallery, null,
			new AccountMenuOptionOneListener(this));

	MenuDialogItem pickCameraItem = new MenuDialogItem(Menu.NONE, 11,
			R.string.userpic_from_camera, null,
			new AccountMenuOptionTwoListener(this));

	MenuDialogItem pickDefaultItem = new MenuDialogItem(Menu.NONE, 12,
			R.string.userpic_to_default, null,
			new AccountMenuOptionThreeListener(this));

	MenuDialogItem closeItem = new MenuDialogItem(Menu.NONE, 30, R.string.close, null,
			new AccountMenuCloseListener(this));

	/**
	 * Posted to the UI thread by postUpdateUi.
	 */
	Runnable updateUiRunnable = new ProfilePhotoLoader(this);

	/**
	 * Temp image file shared by the capture, crop and gallery steps; null when none exists. It is
	 * saved as TMPPICURI so a recreated instance can continue the flow.
	 */
	Uri tmpPicUri = null;

	@Override
	public boolean shouldAutoBind() {
		return false;
	}

	@Override
	public BackgroundTask createRequest() {
		return null;
	}

	@Override
	public void onStepResult(int aOpState, int aErrorCode,
			DownloadManager aManager) {
	}

	@Override
	public void onStepError(int aOpState, int aErrorCode,
			DownloadManager aManager) {
	}

	@Override
	public void onStepDone(int aOpState, int aErrorCode,
			DownloadManager aManager) {
	}

	@Override
	public void onMessageReceived(String aKey, String aDescription) {

		// The key and description are ignored. The profile photo runnable is queued on the UI
		// thread first, then an AccountLoadThread is started.
		this.postUpdateUi();

		Thread thread = new AccountLoadThread(this);

		// start the background thread
		thread.setDaemon(true);
		// setDaemon must come before start, or Thread throws IllegalThreadStateException; a daemon
		// thread does not keep the VM alive on its own.
		thread.start();

		// Here the cancellable request is shown after the loader has started, while the action
		// methods below show it before starting their workers.
		this.resetBusyState();

	}

	@Override
	protected void onFetchStart(int aOpType) {
		// Op type 2 opens SFLLoginActivity and clears the activities above it, type 7 calls
		// showLogOnDelay, and any other type is ignored.
		switch (aOpType) {
		case 2:
			Intent i = new Intent(this, SFLLoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
			break;
		case 7:
			this.showLogOnDelay();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onFetchEnd(int aOpType) {
	}

	@Override
	protected void onFetchError(int aOpType) {
	}

	public void postUpdateUi() {

		// Callable from a worker thread: runOnUiThread runs the loader at once when already on the
		// UI thread, and otherwise queues it.
		this.runOnUiThread(this.updateUiRunnable);

	}

	protected Uri createTempPicUri() {

		// A null file here becomes a null uri, which both callers treat as a failed picture
		// selection and report with an alert.
		File tmpFile = AppPrefs.getInstance().createTempPicFile(this);

		if (tmpFile == null)
			return null;
		else
			return Uri.fromFile(tmpFile);

	}

	protected void startCameraCapture() {

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// create the temp uri
		if (this.tmpPicUri != null) { 
			// The previous temp file is deleted first, so repeated captures do not pile up temp
			// files.
			File f = new File(this.tmpPicUri.getPath());
			f.delete();
		}

		this.tmpPicUri = this.createTempPicUri();

		if (this.tmpPicUri == null) {
			// fail to create one, prompt an alert and exit
			this.showAlert(
					"",
					getResources().getString(R.string.userpicselect_fail_msg),
					Toast.LENGTH_SHORT, true);
		} else {

			// has to output the picture
			i.putExtra(MediaStore.EXTRA_OUTPUT, this.tmpPicUri);
			// Request code 0 marks a capture; onActivityResult answers it by launching the crop.
			this.startActivityForResult(i, 0);

		}

	}

	protected void startGalleryPick() {

		Intent i = new Intent(Intent.ACTION_PICK);

		// The directory image MIME type asks the picker for an image, and the result comes back as
		// request code 2.
		i.setType("vnd.android.cursor.dir/image");

		this.startActivityForResult(i, 2);
	}

	protected void uploadPicture() {

		FileUploadTask fut = new FileUploadTask(this);
		this.showRequestDialog(15000L);
		fut.execute(new Object[] { null });

	}

	protected File resolveImageFile(Uri aUri) {

		String[] imgProj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		// A null uri falls back to the whole external image collection, where the DATE_MODIFIED
		// desc sort makes the first row the most recently modified image.
		Uri imgUri = (aUri != null) ? aUri
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		try {
			cursor = this.getContentResolver().query(imgUri, imgProj, null,
					null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

			// No row gives null, and so does any exception below; the finally block closes the
			// cursor on every path.
			if (cursor == null || cursor.getCount() < 1)
				return null;

			// getColumnIndexOrThrow throws if the provider has no DATA column; the catch turns
			// that into null.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			String path = cursor.getString(column_index);

			return new File(path);

		} catch (Exception ex) {

			return null;

		} finally {
			if (cursor != null)
				cursor.close();
		}

	}

	public void verifyPasswordAndDelete(String aPassword, Dialog aDlg) {

		Resources res = this.getResources();
		String pw = AppPrefs.getInstance().getPassword();

		// check if the inputs are valid
		if (aPassword == null || pw == null || !aPassword.equals(pw)) {

			// Reached when the typed or the stored password is null or the two differ; no worker
			// is started.
			this.showAlert(res.getString(R.string.fail),
					res.getString(R.string.invalidpw_msg), Toast.LENGTH_SHORT,
					true);

		} else {

			// perform the actual operations
			Thread thread = new DeleteUserThread(this, aPassword, aDlg);

			// report the state
			this.setRequestMessage(res.getString(R.string.processing));

			// reset the busy flag
			this.resetBusyState();

			// start the background thread
			thread.setDaemon(true);
			// The worker gets the already checked password and the dialog, and resetBusyState has
			// already put up the cancellable request.
			thread.start();

		}

	}

	public void changePassword(String aNewPassword, String aConfirmPassword, Dialog aDlg) {

		Resources res = this.getResources();

		// check if the inputs are valid
		if (aNewPassword == null || aNewPassword.length() < 6) {

			// A null password, or one shorter than 6 characters such as "abc12" with 5, fails here
			// before the character check runs.
			this.showAlert(res.getString(R.string.fail),
					res.getString(R.string.invalidpw_minchar_msg),
					Toast.LENGTH_SHORT, true);

		}
		// check valid characters using regualr expression
		else if (!aNewPassword
				.matches("[a-zA-Z0-9!\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~]+")) {

			// The pattern accepts only ASCII letters, digits and the listed symbols, so "pass
			// word1" fails on its space. The ",-." range covers comma, hyphen and dot, and the
			// same symbols are shown in the message.
			this.showAlert(
					res.getString(R.string.fail),
					res.getString(R.string.valid_pw_char_msg_f,
							"!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~"),
					Toast.LENGTH_SHORT, true);

		} else if (aConfirmPassword == null || aConfirmPassword.isEmpty()) {

			// An empty confirmation gets its own message before any comparison is made.
			this.showAlert(res.getString(R.string.fail),
					res.getString(R.string.password_fail_confirminput_msg),
					Toast.LENGTH_SHORT, true);

		} else if (!aNewPassword.equals(aConfirmPassword)) {

			// The comparison is exact and case-sensitive, so "Secret1" against "secret1" fails.
			this.showAlert(res.getString(R.string.fail),
					res.getString(R.string.password_fail_confirminput_mismatch_msg),
					Toast.LENGTH_SHORT, true);

		} else {

			// perform the actual operations
			Thread thread = new ModPasswdThread(this, aNewPassword, aDlg);

			// report the state
			this.setRequestMessage(res.getString(R.string.processing));

			// reset the busy flag
			this.resetBusyState();

			// start the background thread
			thread.setDaemon(true);
			thread.start();

		}

	}

	public void updateAccountInfo(String aNick, String aEmail, Dialog aDlg) {

		// Both fields pass through TextUtil.nonNullOrDefault with an empty default before reaching
		// the worker; nothing else is checked here.
		aNick = TextUtil.nonNullOrDefault(aNick, "", false);
		aEmail = TextUtil.nonNullOrDefault(aEmail, "", false);

		// perform the actual operations
		Thread thread = new AccountUpdateThread(this, aNick, aEmail, aDlg);

		// report the state
		this.setRequestMessage(this.getResources().getString(
				R.string.processing));

		// reset the busy flag
		this.resetBusyState();

		// start the background thread
		thread.setDaemon(true);
		thread.start();

	}

	public void resetBusyState() {

		// Each method here that starts a worker Thread calls this, so a cancellable request with
		// an AccountSettingCancelListener goes up for every such action.
		this.busy = false;
		super.showCancelableRequest(new AccountSettingCancelListener(
				this));
	}

	void scheduleUiUpdate() {
		// Posting through uiHandler defers the RefreshRunnable to the handler's looper, even when
		// called on that thread.
		this.uiHandler.post(new RefreshRunnable(this));
	}

	public void deleteAccount() {

		// perform the actual operations
		Thread thread = new UserInfoFetchThread(this);

		// reset the busy flag
		this.resetBusyState();

		// start the background thread
		thread.setDaemon(true);
		// Unlike the password and info actions, no request message is set before this worker
		// starts.
		thread.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Resources res = this.getResources();
		
		// Only RESULT_OK continues the picture flow; any other result, including a cancel, drops
		// to the branch that deletes the temp file.
		if (Activity.RESULT_OK == resultCode) {

			switch (requestCode) {
			case 0:
				// start the image cropping activity
				Intent intent = new Intent("com.android.camera.action.CROP");
				// The crop is asked to read and write the same temp file, so its output replaces
				// the captured image.
				intent.setDataAndType(this.tmpPicUri, "image/*");
				intent.putExtra("output", this.tmpPicUri);
				intent.putExtra("scale", true); // use scale to enlarge the image
				// 200 by 200 output with equal aspect values, which asks for a square 1:1 crop.
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("aspectX", 200);
				intent.putExtra("aspectY", 200);

				// Code 1 brings the cropped file back to the upload case below.
				this.startActivityForResult(intent, 1);
				break;
			case 1:
				// upload the file
				String srcPath = this.tmpPicUri.getPath();

				// The path uploaded here is that of the temp file created by startCameraCapture
				// before the capture.
				FileUploadTask fut = new FileUploadTask(this);
				File file = new File(srcPath);
				this.showRequestDialog(15000L);
				fut.execute(file);

				break;
			case 2:

				// resample and resize the image
				File srcFile = resolveImageFile(data.getData());

				// If the picked uri resolves to no file, the flow stops with the failure alert and
				// the existing temp file is left as it is.
				if (srcFile == null) {
					showAlert(
							"",
							((res != null) ? res.getString(R.string.userpicselect_fail_msg) : "fail to load picture"),
							Toast.LENGTH_SHORT, true);
					break;
				}

				// create the temp uri
				if (this.tmpPicUri != null) { 
					// The old temp file is removed before a new one is made, as in
					// startCameraCapture.
					File f = new File(this.tmpPicUri.getPath());
					f.delete();
				}

				this.tmpPicUri = this.createTempPicUri();

				if (this.tmpPicUri == null) {
					// fail to create one, prompt an alert and exit
					showAlert(
							"",
							((res != null) ? res.getString(R.string.userpicselect_fail_msg) : "fail to load picture"),
							Toast.LENGTH_SHORT, true);
					break;

				}

				// use the temp file
				File destFile = new File(this.tmpPicUri.getPath());

				// The task gets the picked source file and the fresh temp file, in that order.
				PictureSelectTask task = new PictureSelectTask(
						this);
				task.execute(srcFile, destFile);
				break;
			default:
				break;

			}

		} else {

			// A failure or cancel discards the temp file and clears the uri, so the next attempt
			// starts with no temp file.
			if (this.tmpPicUri != null) {
				// delete the tmp uri in case of failure
				File f = new File(this.tmpPicUri.getPath());
				f.delete();
				this.tmpPicUri = null;
			}

			switch (requestCode) {
			case 0: // capture
			case 1: // crop
			case 2: // pick

				// A plain cancel is silent; any other non-OK result for codes 0 to 2 shows the
				// failure alert.
				if (Activity.RESULT_CANCELED != resultCode)
					showAlert(
							"",
							((res != null) ? res.getString(R.string.userpicselect_fail_msg) : "fail to load picture"),
							Toast.LENGTH_SHORT, true);

				break;
			default:
				break;
			}

		}
	}

	public void showPictureMenu() {

		// The dialog is created once. A later call returns at once if the dialog is showing, and
		// otherwise clears and rebuilds the items.
		if (this.picDialog == null) {

			this.picDialog = new MenuDialog(this);

			this.closeItem.setLabelRes(R.string.close);

		} else if (this.picDialog.isShowing())
			return;
		else
			this.picDialog.clearItems();

		Resources res = this.getResources();

		if (res != null)
			this.picDialog.setTitle(res.getString(R.string.userpicselect_msg));

		this.picDialog.addMenuItem(this.pickGalleryItem).addMenuItem(
				this.pickCameraItem);

		// The default-picture entry is added only when the app's cache file exists, so the menu
		// has three or four entries with close last.
		File cachedPicFile = this.getApp().getCacheFile();

		if (cachedPicFile != null && cachedPicFile.exists())
			this.picDialog.addMenuItem(this.pickDefaultItem);

		this.picDialog.addMenuItem(this.closeItem);

		this.picDialog.setCancelable(true);
		this.picDialog.setCanceledOnTouchOutside(true);

		this.picDialog.show();

	}

	// close the picture selection menu if it is shown
	public void dismissPicDialog() {

		if (this.picDialog != null && this.picDialog.isShowing())
			this.picDialog.dismiss();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.onFetchDone();

		super.setContentView(R.layout.sfluseraccountsetting);

		// The saved TMPPICURI path restores the temp file of a capture or crop in progress; the
		// empty string that onSaveInstanceState writes when there is none is skipped.
		if (savedInstanceState != null) {

			String oldPicUri = savedInstanceState.getString("TMPPICURI");

			if (oldPicUri != null && !oldPicUri.isEmpty())
				this.tmpPicUri = Uri.fromFile(new File(oldPicUri));

		}

		// sync the userid immediately
		TextView textView = (TextView) this
				.findViewById(R.id.sfluseraccountsetting_userid);

		// sync with the app
		if (textView != null)
			textView.setText(AppPrefs.getInstance().getUserId());

		// register user setting button click
		// register the modify dialog button
		this.modifyInfoButton = (Button) this
				.findViewById(R.id.sfluseraccountsetting_moduserinfobtn);

		this.modifyInfoButton.setOnClickListener(new UserAccountClickListener(
				this));

		// register user setting button click
		// register the chg password button
		this.changePasswordButton = (Button) this
				.findViewById(R.id.sfluseraccountsetting_modpasswdbtn);

		this.changePasswordButton
				.setOnClickListener(new ChangePasswordClickListener(this));

		// register the delete user button
		this.deleteUserButton = (Button) this
				.findViewById(R.id.sfluseraccountsetting_deluserbtn);

		this.deleteUserButton.setOnClickListener(new DeleteUserClickListener(this));

		this.userPicView = (ImageView) this
				.findViewById(R.id.sfluseraccountsetting_userpic);

		this.userPicView
				.setOnClickListener(new UserAccountSaveClickListener(this));

		// update nick name and user id
		TextView displayView = (TextView) this
				.findViewById(R.id.sfluseraccountsetting_username);
		displayView.setText(AppPrefs.getInstance().getNickName());

		displayView = (TextView) this
				.findViewById(R.id.sfluseraccountsetting_userid);
		displayView.setText(AppPrefs.getInstance().getUserId());

		this.showMessage("", "");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// The URI is cleared only when the delete succeeds; any exception is ignored. An instance
		// that is not finishing is recreated from the saved TMPPICURI, so its file is kept.
		if (this.tmpPicUri != null && this.isFinishing()) {

			try {
				String path = this.tmpPicUri.getPath();

				File f = new File(path);

				// remove the temp picture file
				if (f.delete())
					this.tmpPicUri = null;
			} catch (Exception ex) {
			}

		}

	}

	public void onGoBackBtnClick(View v) {

		this.finish();

	}

	public void onOptionMenuBtnClick(View v) {

		// Toggles the popup: a shown popup is dismissed, otherwise the options menu opens for the
		// tapped view.
		if (this.isPopupShown())
			this.dismissPopup();
		else
			this.showOptionsMenu(v);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume triggers the full reload in onMessageReceived, with an empty key and
		// description.
		this.onMessageReceived("", "");

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.tmpPicUri != null) {

			// The file path is stored rather than the uri string; onCreate rebuilds the uri with
			// Uri.fromFile.
			savedInstanceState.putString("TMPPICURI", this.tmpPicUri.getPath());

		} else
			savedInstanceState.putString("TMPPICURI", "");

	}

	@Override
	protected void onLogOnStep(int aOpType) {

	}

}
