package app.config;

import com.fenrivel.haloswan.ui.model.HaloServerRemote;

/**
 * Told how a refresh of the remote config ended: the config applied, or every remote failed.
 */
public interface RemoteCallback {
    void onRemoteLoaded(HaloServerRemote remote);

    void onRemoteFailed();
}
