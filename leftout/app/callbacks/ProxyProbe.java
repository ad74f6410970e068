// Lines moved out of src/main/java/app/callbacks/ProxyProbe.java: probeConnectivity, a parallel TUN probe of the
// generate_204 URLs that nothing calls, built on the merged AcquisitionHelper (kind 4) and
// app.dispatch4.SwitchRunnable (kind 15) with OkHttp under app names. Not compiled.

import app.acquisition.AcquisitionHelper;
import app.dispatch4.SwitchRunnable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

    public static AcquisitionHelper probeConnectivity()
    {
        // Both generate_204 URLs are probed in parallel.
        AcquisitionHelper constructPair = new AcquisitionHelper(4);
        String[] generate204Urls = new String[] {"https://www.gstatic.com/generate_204", "https://www.google.com/generate_204"};
        for (int i = 0; i < 2; i++)
        {
            String url = generate204Urls[i];
            SwitchRunnable runnable = new SwitchRunnable(15, url, constructPair);
            schedulePool.execute(runnable);
        }
        long timeoutMillis = Math.max(0L, 7000L);
        long deadlineMs = System.currentTimeMillis() + timeoutMillis;
        // Polls every 25 ms for up to 7 s, stopping when the flag is set or the latch reaches
        // zero. It returns even when neither happened. An interrupt ends the wait and restores the
        // flag.
        while (!((AtomicBoolean) constructPair.store).get() && ((CountDownLatch) constructPair.holder).getCount() > 0L && System.currentTimeMillis() < deadlineMs)
        {
            try
            {
                Thread.sleep(25L);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return constructPair;
    }

