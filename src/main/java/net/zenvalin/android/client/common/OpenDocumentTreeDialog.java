/*
 * Shows a dimmed, screen-fitted dialog with a title, a message and two buttons, and registers with
 * a hosting SFLBaseActivity from creation until dismissal. Setters only fill fields that onCreate
 * copies into the views once, on first creation. A click on either button goes to a small listener
 * object; when the matching client listener is set, that object marks userDismissed and calls it
 * with 1 or 2, then it dismisses the dialog in any case. The dismissal then reaches
 * TreeDismissListener, which untracks the dialog and forwards to dismissListener.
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
import net.zenvalin.android.client.view.SFLBaseActivity;

/**
 * Simple dialog with a title, a message and OK/cancel buttons.
 */
public class OpenDocumentTreeDialog extends Dialog {

  String title = "";

  String message = "";

  /**
   * When null, the button keeps the text from the layout.
   */
  String positiveLabel = null;

  String negativeLabel = null;

  boolean hidePositive = false;

  boolean hideNegative = false;

  TextView titleView = null;

  TextView messageView = null;

  Button positiveButton = null;

  Button negativeButton = null;

  DialogInterface.OnClickListener positiveListener = null;

  DialogInterface.OnClickListener negativeListener = null;

  DialogInterface.OnDismissListener dismissListener = null;

  /**
   * Set to true when a button with a listener was clicked.
   */
  boolean userDismissed = false;
  
  Context hostContext = null;                  // activity that tracks this dialog

  public OpenDocumentTreeDialog(Context context) {
    super(context, R.style.sfldialog_theme);
    // Kept because getContext() on a themed Dialog returns a wrapper, not the activity that the
    // SFLBaseActivity checks need.
    hostContext = context;
  }

  public OpenDocumentTreeDialog setTitleRes(int titleId) {
    // getString throws Resources.NotFoundException for an unknown id; like the message, the title
    // reaches the view only in onCreate.
    title = TextUtil.nonNullOrDefault(getContext().getResources().getString(titleId), "", true);
    return this;
  }

  public OpenDocumentTreeDialog setPositiveListener(DialogInterface.OnClickListener okathing) {
    positiveListener = okathing;
    return this;
  }

  /**
   * This is the way to observe dismissal: onCreate installs TreeDismissListener as the dismiss
   * listener, replacing any set through setOnDismissListener, and that listener forwards here.
   */
  public OpenDocumentTreeDialog setDismissListener(DialogInterface.OnDismissListener whencloses) {
    dismissListener = whencloses;
    return this;
  }

  
  public OpenDocumentTreeDialog setMessage(String msg) {
    message = TextUtil.nonNullOrDefault(msg, "", false);
    return this;
  }

  public OpenDocumentTreeDialog setDismissable(boolean dismissable) {
    // Controls whether the back key can cancel the dialog; a cancel still dismisses through
    // TreeDismissListener.
    setCancelable(dismissable);
    return this;
  }
  
  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Paired with untrackDialog in TreeDismissListener, which runs on every dismissal.
    if (hostContext instanceof SFLBaseActivity) {
      ((SFLBaseActivity) hostContext).trackDialog(this);  // let the activity track this dialog
    }
    
    final WindowManager.LayoutParams dlgParams = new WindowManager.LayoutParams();
    dlgParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    dlgParams.dimAmount = 0.8f;
    getWindow().setAttributes(dlgParams);

    setContentView(R.layout.opendocumenttreedlg);

    // resize dialog to fit the screen
    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.opendocumenttreedlg_mainlayout);
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Configuration cfg = getContext().getResources().getConfiguration();
    // getSize needs HONEYCOMB_MR2. In landscape the height, the shorter side, sets the width, so
    // the dialog spans 11/12 of the short side; for example, 1080 * 11 / 12 = 990 pixels.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight() * 11 / 12,
                LinearLayout.LayoutParams.WRAP_CONTENT));
      } else {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth() * 11 / 12,
                LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    } else {
      Point size = new Point();
      display.getSize(size);
      if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(size.y * 11 / 12,
                LinearLayout.LayoutParams.WRAP_CONTENT));
      } else {
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(size.x * 11 / 12,
                LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    titleView = (TextView) findViewById(R.id.opendocumenttreedlg_title);
    titleView.setText(title);
    messageView = (TextView) findViewById(R.id.opendocumenttreedlg_contents);
    messageView.setText(message);
    
    positiveButton = (Button) findViewById(R.id.opendocumenttreedlg_btn_ok);
    negativeButton = (Button) findViewById(R.id.opendocumenttreedlg_btn_cancel);

    // Hidden buttons keep their click listener; GONE only removes them from view and layout.
    if (hidePositive) positiveButton.setVisibility(View.GONE);
    if (hideNegative) negativeButton.setVisibility(View.GONE);

    if (null != positiveLabel) positiveButton.setText(positiveLabel);
    if (null != negativeLabel) negativeButton.setText(negativeLabel);
    
    // Each listener reads the client listener at click time, so setPositiveListener still works
    // after creation.
    positiveButton.setOnClickListener(new TreeOkListener(this));
    negativeButton.setOnClickListener(new TreeCancelListener(this));
     
    setOnDismissListener(new TreeDismissListener(this));
  }
}
