package app.firebaseid;

import android.os.Handler;
import android.os.Looper;

import app.identity.InstanceIdRegistry;
import app.identity.PurchasesCallbackAdapter;
import app.tasks.ConsumerTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cached app instance id (MMKV), and the completion listener of the Firebase request that
 * fills it: unless the timeout already answered, it cancels the timeout, caches a received id and
 * delivers the id (null on failure) on the main thread.
 */
public final class InstanceIdCache implements OnCompleteListener<String> {
    public final InstanceIdRegistry registry;
    public final AtomicBoolean completed;
    public final Runnable cleanup;
    public final PurchasesCallbackAdapter callback;

    public InstanceIdCache(InstanceIdRegistry registry, AtomicBoolean completed, Runnable cleanup,
            PurchasesCallbackAdapter callback) {
        this.registry = registry;
        this.completed = completed;
        this.cleanup = cleanup;
        this.callback = callback;
    }

    public static String read(String key) {
        String value = MMKV.defaultMMKV().decodeString(key);
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!this.completed.compareAndSet(false, true)) {
            return;
        }
        Handler handler = this.registry.handler;
        handler.removeCallbacks(this.cleanup);
        String id = task.isSuccessful() ? task.getResult() : null;
        if (id != null && !id.isEmpty()) {
            MMKV.defaultMMKV().encode(this.registry.prefsKey, id);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.callback.consumer.accept(id);
        } else {
            handler.post(new ConsumerTask(13, this.callback, id));
        }
    }
}
