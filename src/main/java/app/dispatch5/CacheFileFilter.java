/*
 * Delegates FileFilter.accept to u6_2$e.a, returning its verdict for each file unchanged.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.u6_2$e;

import java.io.File;
import java.io.FileFilter;

public final class CacheFileFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        return u6_2$e.a(file);
    }
}
