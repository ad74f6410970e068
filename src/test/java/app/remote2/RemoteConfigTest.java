package app.remote2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import backend.BackendServer;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.StandInHost;
import com.fenrivel.haloswan.ui.MainActivity;

import app.teltetor.CountryRules;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The remote config at start-up, from the backend stand-in's remote.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHost.App.class)
public class RemoteConfigTest {
    @After
    public void stop() {
        StandInHost.stopBackend();
    }

    static SharedPreferences devicePrefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("devicePrefs", 0);
    }

    @Test
    public void startSavesAndAppliesTheRemoteConfig() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch(20000, MainActivity.class);
        // Saving happens after start-up, so poll until the key exists.
        StandInHost.until(runner, () -> devicePrefs().contains("halo_server_remote_json"));

        // A text check on the raw saved JSON, separate from the parsed set compared next.
        assertTrue(devicePrefs().getString("halo_server_remote_json", "").contains("\"bProxyC2\":\"US,DE\""));
        // Applied: the country rules now come from the remote config.
        assertEquals(new HashSet<>(Arrays.asList("US", "DE")), CountryRules.getInstance().allowedCountries);
    }
}
