package com.fenrivel.haloswan;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fenrivel.haloswan.db.AppDatabase;

import app.server.ForegroundTracker;
import app.startup.PortCheckInterceptor;
import app.startup.StartupTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The application. onCreate runs the start-up steps 0 (configuration report), 1 (storage,
 * settings and auth state) and 2 (analytics and observers; it queues the background init and the
 * server loading).
 */
public class SwanApplication extends Application {
    public static Context appContext;
    private static SwanApplication instance;

    public boolean isDebug;
    public ConfigLoader configLoader;
    public final ForegroundTracker lifecycleCallbacks = new ForegroundTracker();
    public OkHttpClient httpClient;

    public static SwanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        configLoader = new ConfigLoader(this);
        httpClient = new OkHttpClient.Builder().addInterceptor(new PortCheckInterceptor(this)).build();
        new StartupTask(0, this).run();
        new StartupTask(1, this).run();
        new StartupTask(2, this).run();
    }

    /**
     * The background init that start-up step 4 runs on the schedule pool: it opens the app's
     * database (the server cache and the protocol history) off the main thread.
     */
    public void runBackgroundInit() {
        AppDatabase.getInstance(this);
    }

    /**
     * A local answer for a request that must not reach the network: code 400 with the message.
     */
    public static Response buildErrorResponse(SwanApplication application, Request request, String message) {
        String text = message == null ? "" : message;
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(400)
                .message(text)
                .body(ResponseBody.create(text, MediaType.get("text/plain; charset=utf-8")))
                .build();
    }
}
