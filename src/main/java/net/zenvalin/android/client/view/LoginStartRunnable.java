/*
 * Starts a LoginTask for the login activity with the login id and password held by the
 * application, as a daemon thread, so it does not keep the process alive.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.ZenvaLinApplication;

class LoginStartRunnable
    implements Runnable
{
    final SFLLoginActivity activity;
    private final ZenvaLinApplication application;

    LoginStartRunnable(SFLLoginActivity loginactivity, ZenvaLinApplication app)
    {
        activity = loginactivity;
        application = app;
    }

    @Override
    public void run()
    {
        LoginTask logintask = new LoginTask(activity, application.getLoginId(), application.getPassword(), false);
        logintask.setDaemon(true);
        logintask.start();
    }
}
