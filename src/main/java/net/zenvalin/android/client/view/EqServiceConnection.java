package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.clnt.service.ServiceBinder;

/*****************************************************************************
 * Connection to the background service that holds the music player
 ****************************************************************************/
class EqServiceConnection implements ServiceConnection
{
  final SFLEqualizerActivity activity;

  EqServiceConnection(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    if (service instanceof ServiceBinder)
    {
      activity.bgService = ((ServiceBinder) service).getService();
      activity.serviceClient = activity.bgService.getSession();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    activity.serviceClient = null;
    activity.bgService = null;
  }
}
