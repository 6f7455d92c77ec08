package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * An edit dialog box that collects the name and e-mail address of a user
 */
public class UserInfoEditDialog extends Dialog {

  /**
   * descHint and descText back the e-mail field. setEmailHint and setEmailText write them, and
   * onCreate applies them to emailInput.
   */
  String nameHint = "";
  String descHint = "";
  String title = "";
  String message = "";

  String leftText = null;
  String rightText = null;

  boolean hideLeftButton = false;
  boolean hideRightButton = false;

  /**
   * Configured values reach the views only in onCreate, so later setter calls do not update a
   * dialog already created.
   */
  String nameText = "";
  String descText = "";

  /**
   * Null until onCreate, so getName and getEmail throw a NullPointerException if called before the
   * dialog is shown.
   */
  TextView titleView = null;
  TextView messageView = null;
  EditText nameInput = null;
  EditText emailInput = null;
  Button leftButton = null;
  Button rightButton = null;

  View.OnClickListener leftListener = null;
  View.OnClickListener rightListener = null;

  /**
   * Bound to the right button whenever rightListener is null, so that button closes the dialog by
   * default.
   */
  View.OnClickListener defaultRightListener = new UserInfoDismissListener(this);

  /**
   * Create the user edit dialog
   * @param context The host activity
   *
   */
  public UserInfoEditDialog(Context context)  {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  /**
   * Get the text in the name field
   * @return The value of the text field
   */
  public String getName() {
    return this.nameInput.getText().toString();
  }

  /**
   * If set, this will be called when the left button is pressed
   * @param l A listener that has be registered with notification
   * @return This object
   */
  public UserInfoEditDialog setLeftListener(View.OnClickListener l) {
    // A null listener leaves the left button with no click handler.
    this.leftListener = l;
    return this;
  }
  
  /**
   * Set the text to hint at the user name
   * @param hint The text to display 
   * @return This object
   */
  public UserInfoEditDialog setNameHint(String hint) {
    // Null input becomes the empty default given to TextUtil.nonNullOrDefault, and the same holds
    // for every text setter here.
    this.nameHint = TextUtil.nonNullOrDefault( hint, "", false );
    return this;
  }

  /**
   * Get the text in the e-mail field
   * @return The value of the text field
   */
  public String getEmail() {
    return this.emailInput.getText().toString();
  }

  /**
   * Set the text to hint at the e-mail address
   * @param hint The text to display
   * @return This object
   */
  public UserInfoEditDialog setEmailHint(String hint) {
    this.descHint = TextUtil.nonNullOrDefault( hint, "", false );
    return this;
  }
  
  /**
   * Set the text in the first field
   * @param str The text to display
   * @return This object
   */
  public UserInfoEditDialog setNameText(String str) {
    this.nameText = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }
  
  /**
   * Set the text in the second field
   * @param str The text to display
   * @return This object
   */
  public UserInfoEditDialog setEmailText(String str) {
    this.descText = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }

  /**
   * Set the title of the dialog
   * @param str The text to display
   * @return This object
   */
  public UserInfoEditDialog setTitle(String str) {
    this.title = TextUtil.nonNullOrDefault( str, "", false );
    return this;
  }

  /**
   * Set the message of the dialog
   * @param str The message to display
   * @return This object
   */
  public UserInfoEditDialog setMessage(String str) {
    this.message = TextUtil.nonNullOrDefault( str, "", false );
    return this;
   }

  /**
   * NewApi is suppressed because getSize, from API 13, runs only on the branch guarded by the
   * SDK_INT check.
   */
  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh LayoutParams replaces the window's attributes, leaving just the dim flag with a
    // stronger 0.8 dim.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    lp.dimAmount = 0.8f;
    this.getWindow().setAttributes(lp);

    this.setContentView(R.layout.userinfoeditdlg);

    final LinearLayout ml = (LinearLayout)this.findViewById(R.id.userinfoeditdlg_mainlayout);

    WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Configuration conf = this.getContext().getResources().getConfiguration();

    // Layout width is 7/8 of the display height in landscape or of its width in portrait, read
    // through the deprecated getters on older releases. For example, 720 * 7 / 8 = 630 pixels.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
      if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
        ml.setLayoutParams(new LinearLayout.LayoutParams(display.getHeight()*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }else{
        ml.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
    else{
      final Point ps = new Point();
      display.getSize( ps );
      if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
        ml.setLayoutParams(new LinearLayout.LayoutParams(ps.y*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }else{
        ml.setLayoutParams(new LinearLayout.LayoutParams(ps.x*7/8, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    // Setup all of the dialog resources
    this.titleView = (TextView)this.findViewById(R.id.userinfoeditdlg_title);
    this.titleView.setText(this.title);

    this.messageView = (TextView)this.findViewById(R.id.userinfoeditdlg_contents);
    this.messageView.setText(this.message);

    this.nameInput = (EditText)this.findViewById(R.id.userinfoeditdlg_nameinput);
    this.emailInput = (EditText)this.findViewById(R.id.userinfoeditdlg_emailaddrinput);

    this.leftButton = (Button)this.findViewById(R.id.userinfoeditdlg_btn_left);
    this.rightButton = (Button)this.findViewById(R.id.userinfoeditdlg_btn_right);

    this.nameInput.setHint(this.nameHint);
    this.nameInput.setText(this.nameText);

    this.emailInput.setHint(this.descHint);
    this.emailInput.setText(this.descText);

    if(this.hideLeftButton) {
      this.leftButton.setVisibility(View.GONE);
    }
    if(this.hideRightButton) {
      this.rightButton.setVisibility(View.GONE);
    }

    // Null button texts keep the labels from the layout.
    if(this.leftText!=null) {
      this.leftButton.setText(this.leftText);
    }
    if(this.rightText!=null) {
      this.rightButton.setText(this.rightText);
    }

    if(this.leftListener!=null) {
      this.leftButton.setOnClickListener(this.leftListener);
    }

    if(this.rightListener!=null) {
      this.rightButton.setOnClickListener(this.rightListener);
    } else {
      this.rightButton.setOnClickListener(this.defaultRightListener);
    }
  }
}
