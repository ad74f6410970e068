package app.callbacks;

import android.app.Application;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Each kind yields one value: 0 and 1 the process name, any other kind the default time zone.
 * (Kinds 2 to 8, which no app code constructs, stand in leftout/app/callbacks/ValueSupplier.java.)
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
                    // The first line is cut at its first NUL, leaving the process name. Null comes
                    // back when the file is empty or cannot be read.
                    String readLine = reader.readLine();
                    int end = readLine == null ? -1 : readLine.indexOf('\0');
                    return end < 0 ? readLine : readLine.substring(0, end);
                } catch (IOException unused) {
                    return null;
                }
            default:
                return TimeZone.getDefault();
        }
    }
}
