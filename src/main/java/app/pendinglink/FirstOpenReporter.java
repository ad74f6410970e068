package app.pendinglink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.base.TypedHolder;

import com.fenrivel.haloswan.SwanApplication;
import com.tencent.mmkv.MMKV;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * The first-open report: once per device, the app tells its billing backend when it was first
 * opened. The answer is read by TypedHolder (onResponse/onFailure): {"ok":true} marks the report
 * sent for this device; a 401 with reason ts_out_of_window and X-Halopay-Server-Time-Ms is sent
 * once more with the clock offset; other failures are retried later.
 */
public final class FirstOpenReporter {
    public static final String SENT_KEY = "halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5";
    public static final String VERIFIED_DEVICE_KEY = SENT_KEY + "_verified_device_v2";
    public static final String FIRST_OPEN_AT_KEY = SENT_KEY + "_client_first_open_at_v1";

    /**
     * Set while a report is on its way (including its resend with an offset), so only one is.
     */
    public static final AtomicBoolean sendInProgress = new AtomicBoolean();
    /**
     * Retries scheduled since the last confirmed report.
     */
    public static final AtomicInteger attemptCount = new AtomicInteger();

    private static volatile FirstOpenReporter instance;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public static FirstOpenReporter getInstance() {
        if (instance == null) {
            synchronized (FirstOpenReporter.class) {
                if (instance == null) {
                    instance = new FirstOpenReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the report unless it was confirmed for this device already (the device id the server
     * accepted is kept beside the sent flag) or one is on its way.
     */
    public void verifyDevice(Context context) {
        String deviceId = deviceId(context);
        MMKV mmkv = MMKV.defaultMMKV();
        if (mmkv.decodeBool(SENT_KEY, false) && deviceId.equals(mmkv.decodeString(VERIFIED_DEVICE_KEY))) {
            return;
        }
        if (!sendInProgress.compareAndSet(false, true)) {
            return;
        }
        sendWithOffset(context, deviceId, 0L, true);
    }

    /**
     * POST {first_open_url} {"device_id","package_name","first_open_at_ms","ts_ms"}, where ts_ms is
     * the device time plus offsetMs (the server's clock minus the device's, 0 at first).
     * allowOffsetRetry lets a ts_out_of_window answer be sent once more with the server's offset.
     */
    public void sendWithOffset(Context context, String deviceId, long offsetMs, boolean allowOffsetRetry) {
        Context appContext = context.getApplicationContext();
        try {
            JSONObject body = new JSONObject()
                    .put("device_id", deviceId)
                    .put("package_name", appContext.getPackageName())
                    .put("first_open_at_ms", MMKV.defaultMMKV().getLong(FIRST_OPEN_AT_KEY, 0L))
                    .put("ts_ms", System.currentTimeMillis() + offsetMs);
            String url = SwanApplication.getInstance().configLoader.get("first_open_url",
                    "http://127.0.0.1:18080/api/v1/first-open");
            Request request = new Request.Builder().url(url)
                    .header("X-Product-Id", "YOUR_PRODUCT_ID")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
            SwanApplication.getInstance().httpClient.newCall(request)
                    .enqueue(new TypedHolder(14, this, appContext, deviceId, allowOffsetRetry));
        } catch (Exception e) {
            sendInProgress.set(false);
            scheduleRetry(appContext);
        }
    }

    /**
     * The next try comes 2 s after the first failure, doubling up to 5 minutes; after 8 retries
     * in a row the report waits for the next start.
     */
    public void scheduleRetry(Context context) {
        int attempt = attemptCount.incrementAndGet();
        if (attempt > 8) {
            return;
        }
        long delay = Math.min(300000L, 2000L << (attempt - 1));
        Context appContext = context.getApplicationContext();
        this.handler.postDelayed(() -> verifyDevice(appContext), delay);
    }

    /**
     * ANDROID_ID in lower case, "" when the device has none.
     */
    public static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId.toLowerCase(Locale.US);
    }
}
