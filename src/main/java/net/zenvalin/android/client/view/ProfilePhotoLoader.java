/*
 * Shows the cached profile photo in activity.userPicView, cropped to a circle by
 * MediaUtils.toCircleBitmap. It falls back to the profile_photo drawable when the cache file is
 * missing or yields no bitmap.
 */
package net.zenvalin.android.client.view;

class ProfilePhotoLoader implements java.lang.Runnable {
   final SFLUserAccountSettingActivity activity;

   ProfilePhotoLoader(SFLUserAccountSettingActivity a) {
      super();
      activity = a;
   }

   @Override
   public void run() {
      // Does nothing when the view has not been set.
      if (activity.userPicView != null) {
         java.io.File f = activity.getApp().getCacheFile();
         boolean has = f.exists();
         if (has) {
            android.graphics.Bitmap b = net.zenvalin.android.client.common.MediaUtils.toCircleBitmap(android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath()));
            // A null bitmap falls back to the same default drawable as a missing file.
            if (b != null) {
               activity.userPicView.setImageBitmap(b);
            }
            else {
               activity.userPicView.setImageResource(net.zenvalin.android.clnt.R.drawable.profile_photo);
            }
         }
         else {
            activity.userPicView.setImageResource(net.zenvalin.android.clnt.R.drawable.profile_photo);
         }
      }
   }
}
