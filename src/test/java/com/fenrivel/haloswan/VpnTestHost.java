package com.fenrivel.haloswan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.server.ServerListHelper;
import app.teltetor.VpnManager;
import com.fenrivel.haloswan.ui.MainActivity;
import org.strongswan.android.logic.VpnStateService;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part for the VPN tests (the system's, which Robolectric does not play): the backend
 * stand-in on a free port with the app's setting file pointed at it, the app's started services
 * created and given their start commands (stopped ones destroyed), and a VPN interface for
 * VpnService.Builder.establish() (a pipe's descriptor, as the system hands a tun descriptor).
 */
public final class VpnTestHost {
    public final AppRunner runner = new AppRunner();
    /** The running services, by class. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Every service class the app started, in order. */
    public final List<Class<?>> started = new ArrayList<>();
    /** The state service's states as its listeners saw them: "state/error/reason". */
    public final List<String> states = new ArrayList<>();
    /** False: the system starts no service (a start that never comes up). */
    public boolean startServices = true;
    private int startId;
    private MainActivity mainScreen;

    /** Starts the stand-in (with a test's own data files), then the app, and waits for its server list. */
    public void start(String... files) throws Exception {
        StandInHost.startBackend(files);
        launch();
        runUntil(10000, () -> !VpnManager.getInstance().serverList.isEmpty());
    }

    /** Starts, then taps connect on the city's location while the system starts no service. */
    public VpnStateService startWithoutServices(String city) throws Exception {
        start();
        startServices = false;
        chooseLocation(city);
        tapConnect(true);
        return main().vpnServiceConnection.getService();
    }

    public android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) main().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** Starts the app from its launcher to the main screen, as a new process. */
    public MainActivity launch() throws Exception {
        app.config.ActionCallback.activityStack = null;
        ShadowVpnBuilder.established.clear();
        mainScreen = (MainActivity) runner.launch(20000, MainActivity.class);
        VpnStateService service = mainScreen.vpnServiceConnection.getService();
        service.registerListener(() -> states.add(service.currentState + "/" + service.errorState + "/" + service.stateDetail));
        return mainScreen;
    }

    /** The main screen, as it stands now. */
    public MainActivity main() {
        return mainScreen;
    }

    /**
     * The location pick of the location screen (a city, or "smart" for the best location) (ServerGroupActivity: the title becomes current and
     * is posted), with the title's usable servers filled as the best-location ping does.
     */
    public static HaloServerTitle chooseLocation(String city) {
        VpnManager manager = VpnManager.getInstance();
        HaloServerTitle title = manager.titleMap.get("smart");
        for (HaloServerTitle each : manager.titleMap.values()) {
            if (city.equals(each.serverCity)) title = each;
        }
        if (city.equals("smart")) {
            title.haloServers = new ArrayList<>(manager.serverList);
        }
        ServerListHelper.refreshUsefulServers(title);
        manager.setTitle(title, true);
        EventBus.getDefault().post(title);
        return title;
    }

    /** A person picks the city on the location screen: opens it from the main screen, searches the city and taps its row. */
    public void pickLocation(String city) throws Exception {
        main().findViewById(R.id.layoutSelect).performClick();
        com.fenrivel.haloswan.ui.ServerGroupActivity screen = (com.fenrivel.haloswan.ui.ServerGroupActivity) runner.runUntil(1000, com.fenrivel.haloswan.ui.ServerGroupActivity.class);
        ((android.widget.EditText) screen.findViewById(R.id.locationSearch)).setText(city);
        run(500);
        screen.serverList.getRecyclerView().getChildAt(0).findViewById(R.id.locationSelectRow).performClick();
        run(500);
    }

    /** A person taps the main screen's connect control; the system's consent dialog is answered (granted). */
    public void tapConnect(boolean grant) throws Exception {
        main().findViewById(R.id.layoutConnect).performClick();
        for (int i = 0; i < 100 && !main().vpnPermissionHelper.requesting; i++) {
            run(100);
        }
        if (main().vpnPermissionHelper.requesting) {
            shadowOf(main()).receiveResult(new Intent(), grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    /** The main screen's status text. */
    public String status() {
        return main().statusText.getText().toString();
    }

    /** Runs the app for ms of the looper's clock, letting the app's own threads (core, probe, network) run too. */
    public void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            runner.runUntil(0, null);
            followServices();
            Thread.sleep(20);
        }
    }

    /** Runs until the condition holds or ms of the looper's clock have passed; the condition's last value. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) throws Exception {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void followServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (cls == org.strongswan.android.logic.VpnStateService.class) {
                continue; // a bind (AppRunner binds the state service)
            }
            started.add(cls);
            if (!startServices) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            destroy(Class.forName(stopped.getComponent().getClassName()));
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                destroy(entry.getKey());
            }
        }
    }

    private void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The system's side of VpnService.Builder: establish() gives a descriptor for each interface
     * (the builders are kept), and the app lists are checked against the installed packages as the
     * system does (NameNotFoundException for an unknown one).
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        public static final List<ShadowVpnBuilder> established = new ArrayList<>();
        /** Real time that establish() takes (a system slow to make the interface). */
        public static long establishMs;
        public final List<String> allowed = new ArrayList<>();
        public final List<String> disallowed = new ArrayList<>();
        @org.robolectric.annotation.RealObject
        private VpnService.Builder real;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
            Thread.sleep(establishMs);
            established.add(this);
            java.io.File tun = java.io.File.createTempFile("tun", null);
            tun.deleteOnExit();
            ParcelFileDescriptor file = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            // The descriptor number is the host's (Robolectric reads FileDescriptor.fd only by reflection).
            int number = 100 + established.size();
            return new ParcelFileDescriptor(file) {
                @Override
                public int getFd() {
                    return number;
                }

                @Override
                public java.io.FileDescriptor getFileDescriptor() {
                    return file.getFileDescriptor();
                }

                @Override
                public void close() {
                    // Closing needs the same reflection; the host's temporary file is left to the JVM.
                }
            };
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            allowed.add(packageName);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            disallowed.add(packageName);
            return real;
        }
    }
}
