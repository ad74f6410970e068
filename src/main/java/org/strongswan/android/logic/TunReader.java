/*
 * Drains packets from the TUN descriptor on a reader thread. run opens a stream on tunDescriptor,
 * which must already be set, and reads into a buffer sized to the configurator's MTU, throwing
 * each packet away. It stops at end of stream, or when interrupting the reading thread closes the
 * channel with ClosedByInterruptException.
 */
package org.strongswan.android.logic;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;

public final class TunReader implements Runnable {
    public final CharonVpnService.BuilderAdapter adapter;
    public ParcelFileDescriptor tunDescriptor;
    public Thread readerThread;

    public TunReader(CharonVpnService.BuilderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final synchronized void run() {
        try {
            FileInputStream tunFile =
                    new FileInputStream(this.tunDescriptor.getFileDescriptor());

            ByteBuffer packetFromClient =
                    ByteBuffer.allocate(CharonVpnService.BuilderAdapter.getConfigurator(adapter).mtu);

            int pointer;
            do {
                pointer = tunFile.getChannel().read(packetFromClient);

                // Resetting the position lets the next packet start at offset 0. Without it the
                // buffer would fill up, and every later read would return 0 and spin instead of
                // blocking.
                packetFromClient.clear();
            } while (pointer >= 0);
        } catch (ClosedByInterruptException e) {
            // This is the regular termination condition, so it is not logged.
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
