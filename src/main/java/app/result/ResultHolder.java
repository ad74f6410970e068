package app.result;

import app.session.SessionInfo;

// The network session one connect request (ServerRequestTask kind 4) waits on; it is finished once the request's server list has come in.
public final class ResultHolder {
    public final SessionInfo session;

    public ResultHolder(SessionInfo session) {
        this.session = session;
    }
}
