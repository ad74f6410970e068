/*
 * Completion contract for a server fetch: either one failure message or a list of servers.
 */
package app.teltetor;

import java.util.List;

public interface ResultCallback {

    void onFailure2(String msg);

    void onSuccess(List earlyServers);
}
