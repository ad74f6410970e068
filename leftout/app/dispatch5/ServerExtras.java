// Lines moved out of src/main/java/app/dispatch5/ServerExtras.java: the two overloads that no app
// code calls and that need an ad library's class (InMobi's parcelable telemetry info) or AppCompat's
// internal back callback, with the imports they used. Not compiled.

import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.inmobi.media.Yb;

    @Nullable
    public static Object getTelemetryInfo(@NonNull Intent intent) {
        return intent.getParcelableExtra("lpTelemetryControlInfo", Yb.class);
    }

    public static void registerBackCallback(@NonNull OnBackInvokedDispatcher onBackInvokedDispatcher, @NonNull androidx.appcompat.app.w_2 w2) {
        // Priority 0 is OnBackInvokedDispatcher.PRIORITY_DEFAULT. Since the call takes an
        // OnBackInvokedCallback, w2 must be one.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, w2);
    }
