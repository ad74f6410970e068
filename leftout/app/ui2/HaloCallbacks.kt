// Lines moved out of src/main/java/app/ui2/HaloCallbacks.kt: the library roles that no app code constructs
// (ProfileInstaller diagnostics and result logging, a Glide asset fetcher, the DockedToolbarLayout insets
// listener, a profile installer factory, the GMS Task to coroutine bridge), with the interfaces the class
// implemented and their imports. Not compiled.

import app.vpnstate.VpnStateListener
import com.bumptech.glide.load.data.j_2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.internal.j0

import android.content.res.AssetManager
import android.util.Log
import android.view.View
import androidx.profileinstaller.ProfileInstallReceiver
import com.google.android.gms.tasks.Task
import com.google.android.material.dockedtoolbar.DockedToolbarLayout
import com.google.android.material.internal.k0_2
import t0.z1_2

class HaloCallbacks : j0, OnCompleteListener<Any?>, u6.s_2, u6.a_2, VpnStateListener, w4.c_2 {
    override fun c() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun d(
        manager: AssetManager,
        title: String
    ): com.bumptech.glide.load.data.d_2 {
        return j_2(manager, title, 0)
    }

    /**
     * Maps an install result code to a ProfileInstaller log message. Code 9, and any code outside
     * 1..11, logs an empty message.
     */
    override fun f(resultCode: Int, data: Any?) {
        val message: String
        when (resultCode) {
            1 -> {
                message = "RESULT_INSTALL_SUCCESS"
            }
            2 -> {
                message = "RESULT_ALREADY_INSTALLED"
            }
            3 -> {
                message = "RESULT_UNSUPPORTED_ART_VERSION"
            }
            4 -> {
                message = "RESULT_NOT_WRITABLE"
            }
            5 -> {
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            }
            6 -> {
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            }
            7 -> {
                message = "RESULT_IO_EXCEPTION"
            }
            8 -> {
                message = "RESULT_PARSE_EXCEPTION"
            }
            10 -> {
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            }
            11 -> {
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            }
            else -> {
                message = ""
            }
        }
        // Only codes 6, 7 and 8 log at error level. For those, data must be null or a Throwable,
        // or the cast throws.
        val isError =
            resultCode == 6 ||
            resultCode == 7 ||
            resultCode == 8
        if (isError) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (target as ProfileInstallReceiver).resultCode = resultCode
    }

    /**
     * Insets listener for a DockedToolbarLayout target. When both flags are explicitly false, the
     * insets pass through with the padding untouched.
     */
    override fun k(
        v: View,
        insets: z1_2,
        initialState: k0_2
    ): z1_2 {
        val toolbarLayout = target as DockedToolbarLayout
        val toolbarBottom = toolbarLayout.c
        val toolbarTop = toolbarLayout.b
        if (toolbarTop != null && toolbarBottom != null && !toolbarTop && !toolbarBottom) {
            return insets
        }
        val systemBars = insets.a.h(655)
        val bottomInset = systemBars.d
        val topInset = systemBars.b
        val layoutParams = v.layoutParams
        // With no explicit flag, an edge gets its inset only when the layout check passes and the
        // toolbar fits system windows.
        val topSystemInset: Int =
            if (DockedToolbarLayout.a(toolbarLayout, layoutParams, 48) && toolbarTop == null &&
                toolbarLayout.fitsSystemWindows) topInset else 0
        val bottomSystemInset: Int =
            if (DockedToolbarLayout.a(toolbarLayout, layoutParams, 80) && toolbarBottom == null &&
                toolbarLayout.fitsSystemWindows) bottomInset else 0
        var paddingTop = topSystemInset
        var paddingBottom = bottomSystemInset
        // A non-null flag overrides the computed value. true applies the full inset, false applies
        // none.
        if (toolbarBottom != null) {
            paddingBottom = if (toolbarBottom) bottomInset else 0
        }
        if (toolbarTop != null) {
            paddingTop = if (toolbarTop) topInset else 0
        }
        // The insets are added to the stored top and bottom. The stored start and end are
        // reapplied unchanged.
        initialState.b = initialState.b.plus(paddingTop)
        initialState.d = initialState.d.plus(paddingBottom)
        v.setPaddingRelative(
            initialState.a, initialState.b, initialState.c,
            initialState.d
        )
        return insets
    }

    override fun l(factory: u6.x_2): u6.r_2 {
        return u6.b_2(0, target as AssetManager, this)
    }

    /**
     * Resumes the continuation held in target from the finished Task. An exception takes
     * precedence over cancellation. A cancelled task with no exception goes to d(null) instead of
     * resumeWith.
     */
    override fun onComplete(task: Task<Any?>) {
        @Suppress("UNCHECKED_CAST")
        val cont = target as jm.l_2<Any?>
        val exception = task.exception
        if (exception != null) {
            cont.resumeWith(Result.failure(exception))
        } else if (task.isCanceled) {
            cont.d(null)
        } else {
            cont.resumeWith(Result.success(task.result))
        }
    }

