/*
 * Rewrites each OkHttp request whose URL port lies in 0 to 65535 and forwards it with a
 * form-urlencoded Content-Type and an appVersion header read from VpnManager's settings. A port
 * outside that range is printed, logged and recorded in Crashlytics. An IllegalArgumentException
 * thrown while the request is rebuilt or sent gets the same treatment. In both of these cases the
 * caller receives a synthetic response from SwanApplication.buildErrorResponse instead of an
 * exception.
 */
package app.startup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.haloswan.SwanApplication;

import app.callbacks.VpnAnalytics;
import app.teltetor.VpnManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public final class PortCheckInterceptor
implements Interceptor {
    public final SwanApplication application;

    public PortCheckInterceptor(SwanApplication application) {
        this.application = application;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        SwanApplication swanApplication = this.application;
        Request request = chain.request();
        HttpUrl url = request.url();
        try {
            int port = url.port();
            // For example, a port of 70000 skips the forward and yields an error response with the
            // message "Invalid port: 70000".
            if (port >= 0 && port <= 65535) {
                Request.Builder builder = request.newBuilder();
                // Request.Builder.header replaces any existing value, so a Content-Type set by the
                // caller is overwritten rather than duplicated.
                builder.header("Content-Type", "application/x-www-form-urlencoded");
                builder.header("appVersion", VpnManager.getInstance().settings.appVersion);
                // Re-applies the original method and body, so the rebuilt request differs from the
                // original only in the two headers.
                builder.method(request.method(), request.body());
                Request newRequest = builder.build();
                return chain.proceed(newRequest);
            }
            String message = "Invalid port detected: " + port + " in URL: " + url;
            System.err.println(message);
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(message);
            crashlytics.recordException(new RuntimeException(message));
            return SwanApplication.buildErrorResponse(swanApplication, request, "Invalid port: " + port);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            String message = "IllegalArgumentException intercepted in OkHttp Interceptor: " + illegalArgumentException.getMessage();
            System.err.println(message);
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(message);
            crashlytics.recordException(new RuntimeException(message));
            return SwanApplication.buildErrorResponse(swanApplication, request, illegalArgumentException.getMessage());
        }
    }
}
