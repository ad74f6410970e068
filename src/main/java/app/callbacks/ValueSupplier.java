package app.callbacks;

import android.app.Application;
import android.os.Build;

import app.pendinglink.HttpClients;
import com.chartboost.sdk.impl.hm_2;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.db.AppDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.function.Suppliers;

/**
 * Each kind yields one value. Kinds 5, 6 and 8 return a new empty instance on every call, and any
 * kind outside 0 to 8 yields the default time zone.
 */
public final class ValueSupplier
        implements Supplier {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                // Application.getProcessName exists only from API 28, so older devices get null.
                if (Build.VERSION.SDK_INT >= 28) {
                    return Application.getProcessName();
                }
                return null;
            case 1:
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/cmdline"), StandardCharsets.UTF_8))) {
                    // The first line is returned whole. Null comes back when the file is empty or
                    // cannot be read.
                    String readLine = reader.readLine();
                    return readLine;
                } catch (IOException unused) {
                    return null;
                }
            case 2:
                return AppDatabase.getInstance(SwanApplication.getInstance());
            case 3:
                return HttpClients.getHttpClient();
            case 4:
                return hm_2.a();
            case 5:
                return new HashSet();
            case 6:
                return new WeakHashMap();
            case 7:
                return Suppliers.a();
            case 8:
                return new StringBuilder();
            default:
                return TimeZone.getDefault();
        }
    }
}
