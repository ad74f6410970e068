package bootstrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public final class ActivityBootstrapper {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private ActivityBootstrapper() {
    }

    /**
     * Shows an image from the app's assets (a file:///android_asset/ url). The placeholder is shown
     * first, the error image when the file can't be read, and the fallback image for a null url;
     * 0 leaves the view as it is.
     */
    public static void loadImage(Context context, String url, ImageView view, int placeholder, int error, int fallback) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        if (url == null) {
            if (fallback != 0) {
                view.setImageResource(fallback);
            }
            return;
        }
        Bitmap bitmap = null;
        if (url.startsWith(ASSET_PREFIX)) {
            try (InputStream in = context.getAssets().open(url.substring(ASSET_PREFIX.length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (error != 0) {
            view.setImageResource(error);
        }
    }
}
