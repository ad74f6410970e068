package app.acquisition2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.MiscHost;
import com.fenrivel.haloswan.StandInHost;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.mmkv.MMKV;

import app.pendinglink.FirstOpenReporter;
import backend.AttributionRoutes;
import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Install attribution (upload, resolved context, journal retry, outcomes) and the first-open report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MiscHost.DeviceApp.class)
public class AttributionTest {
    private static final String CONTEXT_PATH = "/api/v1/install-context";
    private final AppRunner runner = new AppRunner();

    @Before
    public void freshProcess() {
        // The event list is static, so without clearing it logged() would find events from earlier
        // tests.
        MiscHost.freshProcess();
        FirebaseAnalytics.events.clear();
    }

    @After
    public void stop() {
        StandInHost.stopBackend();
        // System properties are process-wide, so a skew or referrer left set would leak into the
        // next test.
        System.clearProperty("backend.clockSkewMs");
        System.clearProperty("haloswan.install_referrer");
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static boolean logged(String name) {
        // Scans a snapshot array rather than the live list.
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.events.toArray(new FirebaseAnalytics.Event[0])) {
            if (event.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Starts the app with the referrer Play gives, the upload going to path, and runs it until the journal has phase
     * (checked every 200 ms of the host's clock, so a RETRY is seen before its 1 s retry runs).
     */
    private void start(String referrer, String path, String phase) throws Exception {
        MiscHost.installPlayReferrer(referrer);
        System.setProperty("haloswan.install_context_url", StandInHost.startBackend() + path);
        BackendServer.clearRequests();
        runner.launch(0, null);
        StandInHost.until(runner, () -> phase.equals(phaseOrNull()));
        // Repeats the wait's condition, so a wait that ended without reaching the phase still
        // fails the test.
        assertEquals(phase, phaseOrNull());
    }

    private static String phaseOrNull() {
        try {
            // A missing state reads as "{}" and gives an empty phase. Unparsable JSON gives null.
            // Neither equals a phase name.
            return new JSONObject(prefs("acquisition_recovery_state_v1").getString("state", "{}")).optString("phase");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void firstStartUploadsTheAttributionOnceAndSavesTheContext() throws Exception {
        // The upload must run exactly once. The saved context must keep the status and campaign
        // but not raw_referrer, and the pending record must be gone.
        start("utm_source=news&utm_medium=cpc&utm_campaign=spring", CONTEXT_PATH, "CLOSED");
        assertEquals(1, BackendServer.count(CONTEXT_PATH));
        JSONObject saved = new JSONObject(prefs("acquisition_resolved_v1").getString("context", "{}"));
        assertEquals("ATTRIBUTED", saved.getString("attribution_status"));
        assertEquals("spring", saved.getString("utm_campaign"));
        assertFalse(saved.has("raw_referrer"));
        assertTrue(logged("install_attribution_resolved"));
        assertFalse(prefs("acquisition_pending_encrypted").contains("pending_v1"));
    }

    @Test
    public void firstOpenIsSentAgainWithTheServersClockOffset() throws Exception {
        System.setProperty("backend.clockSkewMs", "600000");
        start("utm_source=news", CONTEXT_PATH, "CLOSED");
        StandInHost.until(runner, () -> MMKV.defaultMMKV().decodeBool(FirstOpenReporter.SENT_KEY, false));
        assertEquals(2, BackendServer.count("/api/v1/first-open"));
        assertTrue(AttributionRoutes.firstOpens().containsKey(MiscHost.DeviceApp.DEVICE_ID));
    }

    @Test
    public void aFailedUploadIsSentAtTheNextStart() throws Exception {
        // The "/api/v1/down" path makes the upload fail, leaving the journal at RETRY.
        start("utm_source=news", "/api/v1/down", "RETRY");
        // The process ends before its retry is due; the next start sends the record kept in the journal.
        MiscHost.freshProcess();
        System.setProperty("haloswan.install_context_url", BackendServer.baseUrl() + CONTEXT_PATH);
        // Runs the startup step directly instead of launching the app again.
        new app.core.StartupTask(4).run();
        StandInHost.until(runner, () -> "CLOSED".equals(phaseOrNull()));
        assertEquals(1, BackendServer.count(CONTEXT_PATH));
        assertTrue(prefs("acquisition_resolved_v1").contains("context"));
    }

    // The outcomes of an upload that gives no context: REJECTED (a 400 answer) and UNVERIFIABLE (no referrer).

    @Test
    public void aRefusedRecordIsDroppedForGood() throws Exception {
        // The first-open route refuses the record (400: it names no device_id).
        start("utm_source=news", "/api/v1/first-open", "CLOSED");
        // A 400 answer ends the flow as rejected, with no context saved and no pending record
        // left.
        assertTrue(prefs("acquisition_terminal_state_v1").getBoolean("permanently_rejected", false));
        assertFalse(prefs("acquisition_pending_encrypted").contains("pending_v1"));
        assertFalse(prefs("acquisition_resolved_v1").contains("context"));
    }

    @Test
    public void anInstallWithoutReferrerIsMarkedUnverifiable() throws Exception {
        // An empty referrer must end in the unverifiable outcome, with no resolved event logged.
        start("", CONTEXT_PATH, "CLOSED");
        assertTrue(prefs("acquisition_resolved_v1").getBoolean("unverifiable", false));
        assertFalse(prefs("acquisition_pending_encrypted").contains("pending_v1"));
        assertFalse(logged("install_attribution_resolved"));
    }
}
