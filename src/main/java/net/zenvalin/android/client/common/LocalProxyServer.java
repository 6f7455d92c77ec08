package net.zenvalin.android.client.common;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import app.archive.IoUtils;
import net.zenvalin.android.clnt.R;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

/**
 * The local HTTP server that players reach media of peer devices through: it listens on the
 * loopback address, on a port the system picks, and serves every request with
 * MediaRequestHandler.
 */
class LocalProxyServer {
    final ProxyUrlManager manager;
    final Context appContext;
    /** The cache file name (fileId) of the video being streamed, "" before the first. */
    String cacheKey = "";
    /** Tells the user that a new video is being prepared. */
    final Runnable toastTask;

    private HttpServer server = null;

    LocalProxyServer(ProxyUrlManager manager, Context appContext) {
        this.manager = manager;
        this.appContext = appContext;
        this.toastTask = new ToastRunnable(this, R.string.mediaproxy_preparing_msg);
    }

    /** Starts listening. Returns false when the socket can't be opened. */
    synchronized boolean start() {
        if (server != null) {
            return true;
        }
        try {
            HttpServer created = ServerBootstrap.bootstrap()
                    .setLocalAddress(InetAddress.getByName("127.0.0.1"))
                    .setListenerPort(0)
                    .setServerInfo("MediaProxy/1.0")
                    .registerHandler("*", new MediaRequestHandler(this))
                    .create();
            created.start();
            server = created;
            IoUtils.reportMessage("media proxy listening on port " + server.getLocalPort());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    synchronized void stop() {
        if (server != null) {
            server.shutdown(1, TimeUnit.SECONDS);
            server = null;
        }
    }

    synchronized boolean isRunning() {
        return server != null;
    }

    synchronized int getPort() {
        return (server != null) ? server.getLocalPort() : 0;
    }

    /**
     * Makes fileId the video being streamed. Returns true when it already was (a further request
     * of the same video), false when a new one starts.
     */
    synchronized boolean updatePath(String fileId) {
        String key = (fileId != null) ? fileId : "";
        if (key.equals(cacheKey)) {
            return true;
        }
        cacheKey = key;
        return false;
    }
}
