package app.remote2;

import com.fenrivel.haloswan.ui.model.HaloServerRemote;

/**
 * Delivers the async result of a remote server request.
 */
public interface RemoteServerListener {

    void onServerResolved(HaloServerRemote server);

    /**
     * RemoteRequest.finish() calls this at most once per request.
     */
    void onServerFailed();
}
