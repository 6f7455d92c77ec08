/*
 * Shows a dimmed, screen-fitted dialog with up to five choice buttons and a cancel button, and
 * reports the pressed choice's constant to one DialogInterface.OnClickListener. The chaining
 * setters only fill fields, which onCreate reads once, on first creation, to set the title, hide
 * buttons and attach a small listener object to each visible one. Changes to the title or hide
 * flags after that do not reach the views. Those listeners read itemListener at click time and
 * never dismiss the dialog.
 */
package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * Dialog which can be used to select different types of files.
 */
public class MediaSelectDialog extends Dialog {

  /**
   * Passed as the which argument of itemListener.onClick to say which button was pressed.
   */
  public static final int IMAGE = 1;

  public static final int AUDIO = 2;

  public static final int VIDEO = 3;

  public static final int FOLDER = 4;

  public static final int MUSICPLAYER = 5;

  boolean hideImage = false;

  boolean hideAudio = false;

  boolean hideVideo = false;

  boolean hideFolder = false;

  /**
   * Starts true, unlike the other hide flags, so the music player button stays hidden unless
   * setMusicPlayerVisible(true) is called before creation.
   */
  boolean hideMusicPlayer = true;

  String title = "";

  TextView titleView = null;

  DialogInterface.OnClickListener itemListener = null;

  /**
   * Attached to the cancel button in onCreate; it dismisses the dialog without calling
   * itemListener.
   */
  View.OnClickListener cancelListener = new MediaCancelListener(this);

  public MediaSelectDialog(Context context) {
    // The translucent, title-less platform theme leaves only the layout visible over the dimmed
    // background.
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  public MediaSelectDialog setItemListener(DialogInterface.OnClickListener clickListener) {
    itemListener = clickListener;
    return this;
  }

  public MediaSelectDialog setTitleText(String txt) {
    // TextUtil.nonNullOrDefault is given an empty default, and the result reaches titleView only
    // in onCreate.
    title = TextUtil.nonNullOrDefault(txt, "", false);
    return this;
  }

  public MediaSelectDialog setMusicPlayerVisible(boolean visible) {
    hideMusicPlayer = !visible;
    return this;
  }

  public MediaSelectDialog setHiddenButtons(boolean image, boolean audio, boolean video,
      boolean folder) {
    hideImage = image;
    hideAudio = audio;
    hideVideo = video;
    hideFolder = folder;
    return this;
  }

  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final WindowManager.LayoutParams dlgParams = new WindowManager.LayoutParams();
    // These fresh params carry only the dim flag, and 0.8 darkens the activity behind most of the
    // way.
    dlgParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    dlgParams.dimAmount = 0.8f;
    getWindow().setAttributes(dlgParams);

    setContentView(R.layout.mediaselectdlg);

    // resize dialog to fit the screen
    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mediaselectdlg_mainlayout);
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Configuration cfg = getContext().getResources().getConfiguration();
    // Display.getSize exists only from HONEYCOMB_MR2, so older releases use getWidth and
    // getHeight; the NewApi suppression covers this guarded call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
        // In landscape the height, the shorter side, sets the width, so both orientations use 7/8
        // of the short side; for example, 1080 gives 1080 * 7 / 8 = 945 pixels.
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight() * 7 / 8,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      } else {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth() * 7 / 8,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    } else {
      Point size = new Point();
      display.getSize(size);
      if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(size.y * 7 / 8,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      } else {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(size.x * 7 / 8,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    Button cancelBtn = (Button) findViewById(R.id.mediaselectdlg_cancelbtn);
    // The cancel button is wired whatever the hide flags say.
    cancelBtn.setOnClickListener(cancelListener);

    titleView = (TextView) findViewById(R.id.mediaselectdlg_title);
    titleView.setText(title);
    
    // image item
    Button imgBtn = (Button) findViewById(R.id.mediaselectdlg_imagebtn);
    // A hidden button gets no listener, so its constant cannot reach itemListener.
    if (hideImage) {
      imgBtn.setVisibility(View.GONE);
    } else {
      imgBtn.setVisibility(View.VISIBLE);
      imgBtn.setOnClickListener(new MediaImageClickListener(this));
    }

    // audio item
    Button audioBtn = (Button) findViewById(R.id.mediaselectdlg_audiobtn);
    if (hideAudio) {
      audioBtn.setVisibility(View.GONE);
    } else {
      audioBtn.setVisibility(View.VISIBLE);
      audioBtn.setOnClickListener(new AudioClickListener(this));
    }

    // video item
    Button videoBtn = (Button) findViewById(R.id.mediaselectdlg_videobtn);
    if (hideVideo) {
      videoBtn.setVisibility(View.GONE);
    } else {
      videoBtn.setVisibility(View.VISIBLE);
      videoBtn.setOnClickListener(new VideoClickListener(this));
    }

    // folder item
    Button folderBtn = (Button) findViewById(R.id.mediaselectdlg_folderbtn);
    if (hideFolder) {
      folderBtn.setVisibility(View.GONE);
    } else {
      folderBtn.setVisibility(View.VISIBLE);
      folderBtn.setOnClickListener(new FolderClickListener(this));
    }

    // music player
    Button playerBtn = (Button) findViewById(R.id.mediaselectdlg_musicplayerbtn);
    if (hideMusicPlayer) {
      playerBtn.setVisibility(View.GONE);
    } else {
      playerBtn.setVisibility(View.VISIBLE);
      playerBtn.setOnClickListener(new MusicPlayerClickListener(this));
    }
  }
}
