package nativeflow;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * For calls whose outcome nobody waits for (the token revoke at sign-out, the device info upload):
 * the answer is only closed, and a failure is dropped.
 */
public final class RevokeCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        e.getMessage();
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
    }
}
