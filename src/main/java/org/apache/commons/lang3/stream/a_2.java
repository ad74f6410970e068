package org.apache.commons.lang3.stream;

import java.util.function.BiConsumer;

import com.fenrivel.haloswan.ui.model.HaloServer;

/**
 * Kind 2 (the location screen's ping results): the ping result of the first server (delay, result
 * and selected IP) is copied onto the second, another server with the same key.
 */
public final class a_2 implements BiConsumer {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object first, Object second) {
        switch (kind) {
            case 2:
                HaloServer source = (HaloServer) first;
                HaloServer target = (HaloServer) second;
                target.pingDelayTime = source.pingDelayTime;
                target.pingResult2 = source.pingResult2;
                target.pingSelectedCfIp = source.pingSelectedCfIp;
                return;
        }
    }
}
