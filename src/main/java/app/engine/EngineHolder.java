package app.engine;

import libv2ray.CoreController;

/** The core controller whose loop the Xray service runs; null while no loop was started. */
public final class EngineHolder {
    public CoreController engine;
}
