// Lines moved out of src/main/java/app/async/MultiTaskCallable.java: ids 0 (Firebase components),
// 1 (a file store of a library), 3 (Vungle internals), 6 (Crashlytics crash marker), 7 (WebView
// support library boundary) and the default branch (Crashlytics settings request), which no app
// code constructs and whose types exist nowhere in the tree, with their imports. Not compiled.

import app.storage.FileStore;
import app.storage.JsonMapper;
import app.adapters.ReplyProxyAdapter;
import app.proxy.ProxyProfile;
import app.vpn.crypto.HttpRequestBuilder;
import app.settings.SettingsCallContext;
import app.settings.SettingsFetcher;
import app.files.FileDirectory;
import app.crash.CrashHandlerHolder;
import installation.CheckoutStateHolder;
import app.util.ItemComparator;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

            case 0:
                Object component = ((BackgroundTracker) payload).getComponent("firebase");
                value = component;
                break;
            case 1:
                FileStore fileStore = (FileStore) payload;
                // Locking the store means this read cannot interleave with other code that
                // synchronizes on the same FileStore.
                synchronized (fileStore) {
                    FileInputStream fileInputStream = null;
                    // An IOException other than FileNotFoundException is not caught here, so it
                    // propagates out of call() after the stream is closed.
                    try {
                        fileInputStream = fileStore.context.openFileInput(fileStore.fileName);
                        int available = fileInputStream.available();
                        byte[] fileBytes = new byte[available];
                        fileInputStream.read(fileBytes, 0, available);
                        String str = new String(fileBytes, "UTF-8");
                        JSONObject jSONObject = new JSONObject(str);
                        value = JsonMapper.fromJson(jSONObject);
                    } catch (JSONException | FileNotFoundException e) {
                        // A missing or malformed file yields no stored value
                        value = null;
                    } finally {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    }
                }
                break;
            case 3:
                value = com.vungle.ads.internal.session.b_2.a((File) payload);
                break;
            case 6:
                com.google.firebase.crashlytics.internal.common.a_2 src = ((CrashHandlerHolder) payload).controller;
                com.google.firebase.crashlytics.internal.concurrency.a_2.a();
                CheckoutStateHolder markerHolder = src.c;
                FileDirectory marker = (FileDirectory) markerHolder.directory;
                String name = (String) markerHolder.markerName;
                // When the marker file exists, it is deleted and the result is true, so the marker
                // counts only once. Otherwise the result is true only for a non-null session id
                // that has crash data.
                boolean exists = new File((File) marker.root, name).exists();
                boolean result = true;
                if (exists) {
                    // Level 2 is Log.VERBOSE, so this message appears only when verbose logging is
                    // enabled for the tag.
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        Log.v("FirebaseCrashlytics", "Found previous crash marker.", null);
                    }
                    FileDirectory markerDirectory = (FileDirectory) markerHolder.directory;
                    new File((File) markerDirectory.root, name).delete();
                } else {
                    String sessionId = src.g();
                    if (sessionId == null || !src.j.hasCrashDataForSession(sessionId)) {
                        result = false;
                    }
                }
                value = result;
                break;
            case 7:
                JsReplyProxyBoundaryInterface boundaryInterface = (JsReplyProxyBoundaryInterface) payload;
                value = new ReplyProxyAdapter(boundaryInterface);
                break;
            default:
                // Every id other than 0 to 8 lands here, so its payload must be a
                // SettingsCallContext.
                SettingsCallContext callContext = (SettingsCallContext) payload;
                Object target = callContext.target;
                com.google.firebase.crashlytics.internal.settings.a_2 gatedCall = (com.google.firebase.crashlytics.internal.settings.a_2) target;
                SettingsFetcher consumer = gatedCall.f;
                ProxyProfile request = gatedCall.b;
                String callback = consumer.url;
                com.google.firebase.crashlytics.internal.concurrency.a_2.b();
                // This stays null if the request fails with an IOException, so the caller receives
                // null rather than an exception. Other exceptions still propagate.
                JSONObject jSONObject2 = null;
                try {
                    HashMap apiToken = SettingsFetcher.buildQueryParams(request);
                    HttpRequestBuilder generator = new HttpRequestBuilder();
                    generator.url = callback;
                    generator.queryParams = apiToken;
                    generator.headers = new HashMap();
                    generator.header("User-Agent", "Crashlytics Android SDK/20.1.1");
                    generator.header("X-CRASHLYTICS-DEVELOPER-TOKEN", "CRASHLYTICS_DEVELOPER_TOKEN_PLACEHOLDER");
                    // Request-specific headers are applied after the fixed User-Agent and token
                    // headers.
                    SettingsFetcher.applyHeaders(generator, request);
                    String requestMessage = "Requesting settings from " + callback;
                    // Level 3 is Log.DEBUG. The query parameters below are logged only at verbose
                    // level.
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        Log.d("FirebaseCrashlytics", requestMessage, null);
                    }
                    String paramsMessage = "Settings query params were: " + apiToken;
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        Log.v("FirebaseCrashlytics", paramsMessage, null);
                    }
                    jSONObject2 = consumer.handleResponse(generator.build());
                } catch (IOException iOException2) {
                    Log.e("FirebaseCrashlytics", "Settings request failed.", iOException2);
                }
                value = jSONObject2;
        }
