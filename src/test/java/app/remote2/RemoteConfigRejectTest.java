package app.remote2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.StandInHost;
import com.fenrivel.haloswan.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A remote config reply whose data holds none of RemoteConfigKeys is neither saved nor applied. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHost.App.class)
public class RemoteConfigRejectTest {
    /**
     * Class-level setup, so the property is set before any launch in this class.
     */
    @BeforeClass
    public static void replyWithoutKeys() throws Exception {
        File dir = Files.createTempDirectory("remote").toFile();
        Files.write(new File(dir, "remote.json").toPath(), "{\"code\":\"200\",\"data\":{\"other\":1}}".getBytes());
        System.setProperty("backend.dir", dir.getPath());
    }

    @AfterClass
    public static void stop() {
        StandInHost.stopBackend();
        // System properties are JVM-wide, so clearing this one keeps later test classes off this
        // directory.
        System.clearProperty("backend.dir");
    }

    @Test
    public void aReplyWithoutAnyConfigKeyIsNotSaved() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch(20000, MainActivity.class);
        StandInHost.until(runner, () -> app.callbacks.VpnAnalytics.remotePhase.equals("remote_all_request_failure"));

        // A request was made, so the missing key comes from rejecting the reply, not from a
        // skipped fetch.
        assertTrue(BackendServer.count("/api/config/remote/") > 0);
        assertFalse(RemoteConfigTest.devicePrefs().contains("halo_server_remote_json"));
    }
}
