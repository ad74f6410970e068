/*
 * The callback given to a password call: onResult captures the error code and posts it, with the
 * request id, generation and mode fixed at construction, to
 * ChangePasswordViewModel.onPasswordResult.
 */
package callbacks;

import android.os.Handler;
import android.os.Looper;

import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;
import com.fenrivel.haloswan.ui.ChangePasswordViewModel;

// Hands the answer of one password call to its view model on the main thread.
public final class PasswordResultCallback implements HaloAccountPasswordApi.Callback {
    /**
     * kind is stored, but onResult never reads it.
     */
    public final int kind;
    public final ChangePasswordViewModel viewModel;
    public final long requestId;
    public final long generation;
    public final HaloAccountPasswordApi.Mode mode;

    public PasswordResultCallback(ChangePasswordViewModel viewModel, long requestId, long generation, HaloAccountPasswordApi.Mode mode, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.generation = generation;
        this.mode = mode;
    }

    @Override
    public void onResult(final HaloAccountPasswordApi.ErrorCode error) {
        // A fresh main-looper Handler is made for each result, so the calling thread needs no
        // Looper of its own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewModel.onPasswordResult(requestId, generation, mode, error);
            }
        });
    }
}
