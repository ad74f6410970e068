/*
 * Asks for VPN consent and starts a chosen server. onCreate binds VpnStateService.
 * handleStartIntent reads a START_PROFILE intent with a HaloServer extra and calls
 * VpnService.prepare. When consent is needed, the system dialog is launched with request code 0;
 * otherwise onActivityResult is called directly. On OK, onActivityResult records the permission,
 * starts the connection through vpnService and finishes; on refusal it shows an error dialog.
 * waitingForResult is saved across recreation, so only one consent request is outstanding at a
 * time.
 */
package com.fenrivel.haloswan.ui;

import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.room.j_2;

import org.greenrobot.eventbus.EventBus;
import bootstrap.ActivityBootstrapper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.callbacks.VpnAnalytics;

import app.halo.handlers.TaggedHandler;

import app.teltetor.VpnManager;

import app.server.InputDialog;

import org.strongswan.android.logic.VpnStateService;

import pay.NoPermissionEvent;

@Deprecated
public class VpnProfileControlActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and unbound in onDestroy with this same instance.
     */
    public final j_2 serviceConnection = new j_2(this, 3);

    @SuppressWarnings("Deprecated")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the consent request from handleStartIntent, is handled here.
        if (requestCode != 0) { // VPN_PREPARE_REQUEST
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        waitingForResult = false;
        // Proceeds only on OK with a pending bundle; any other outcome takes the error branch.
        if (resultCode == RESULT_OK && pendingArgs != null) {
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            VpnAnalytics.logEventRaw(new Bundle(), "vpn_get_ready");

            // Consent is remembered both in memory and in the settingsPrefs file.
            VpnManager.getInstance().settings.vpnAllowed = true;
            final SharedPreferences sdk_prefs = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
            sdk_prefs.edit().putBoolean("settings_allow_use_vpn", true).apply();



            // If the service is not bound yet, nothing starts, but the activity still finishes.
            if (vpnService != null) {
                if (pendingArgs.getSerializable("action_default_vpn_server") instanceof HaloServer) {
                    HaloServer server = (HaloServer) pendingArgs.getSerializable("action_default_vpn_server");

                    // The four listed protocols go through w with a deadline of now + 12000 ms on
                    // the elapsedRealtime clock; any other protocol, or a bundle without a
                    // HaloServer, goes through t.
                    if ("VL".equals(server.serverProtocol)) {
                        vpnService.w(this, server, true, SystemClock.elapsedRealtime() + 12000);
                    } else if ("VL-X".equals(server.serverProtocol)) {
                        vpnService.w(this, server, true, SystemClock.elapsedRealtime() + 12000);
                    } else if ("SX-H2".equals(server.serverProtocol)) {
                        vpnService.w(this, server, true, SystemClock.elapsedRealtime() + 12000);
                    } else if ("VL-R".equals(server.serverProtocol)) {
                        vpnService.w(this, server, true, SystemClock.elapsedRealtime() + 12000);
                    } else {
                        vpnService.t(pendingArgs);
                    }
                } else {
                    vpnService.t(pendingArgs);
                }
            }

            finish();
        } else {
            // A dialog fragment cannot be shown after state is saved, so this returns without
            // posting the event.
            if (getSupportFragmentManager().isStateSaved()) {
                return;
            }

            EventBus.getDefault().post(new NoPermissionEvent());

            NotSupportedErrorDialog.show2(this, R.string.vpn_not_supported_no_permission);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityBootstrapper.install(this, savedInstanceState, new TaggedHandler(this, 13));

        // The flag is restored after recreation so a consent dialog that is still open is not
        // launched again.
        if (savedInstanceState != null) {
            waitingForResult = savedInstanceState.getBoolean("WAITING_FOR_RESULT", false);
        }

        Intent serviceIntent = new Intent(this, VpnStateService.class);
        bindService(serviceIntent, this.serviceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        unbindService(this.serviceConnection);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Runs only once vpnService is set; an intent arriving before then is only stored.
        if (this.vpnService != null) {
            handleStartIntent();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("WAITING_FOR_RESULT", waitingForResult);
    }

    /**
     * Intents with any other action are ignored. A START_PROFILE intent without a server shows a
     * toast and finishes.
     */
    public final void handleStartIntent() {
        Intent intent = getIntent();

        if ("org.strongswan.android.action.START_PROFILE".equals(intent.getAction())) {
            HaloServer selectedServer = null;

            if (intent.hasExtra("org.strongswan.android.VPN_SERVER")) {
                selectedServer = (HaloServer) intent.getSerializableExtra("org.strongswan.android.VPN_SERVER");
            }

            this.selectedServer = selectedServer;

            if (this.selectedServer != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("action_default_vpn_server", this.selectedServer);

                Intent prepareIntent = null;

                // While a consent request is outstanding, only pendingArgs is replaced, so the
                // result uses the latest server.
                if (!this.waitingForResult) {
                    try {
                        // An IllegalStateException from prepare maps to the lockdown message, and
                        // a NullPointerException to the generic one.
                        prepareIntent = VpnService.prepare(this);
                    } catch (IllegalStateException e) {
                        NotSupportedErrorDialog.show2(this, R.string.vpn_not_supported_during_lockdown);
                        return;
                    } catch (NullPointerException npe) {
                        NotSupportedErrorDialog.show2(this, R.string.vpn_not_supported);
                        return;
                    }

                    pendingArgs = bundle;

                    // A null prepareIntent means consent is already granted, so the OK path runs
                    // directly.
                    if (prepareIntent != null) {
                        try {
                            // The flag is set before launching and cleared again if no activity
                            // can handle the intent.
                            this.waitingForResult = true;
                            startActivityForResult(prepareIntent, 0);
                        } catch (ActivityNotFoundException e2) {
                            NotSupportedErrorDialog.show2(this, R.string.vpn_not_supported);
                            this.waitingForResult = false;
                        }
                    } else onActivityResult(0, RESULT_OK, null);
                } else {
                    pendingArgs = bundle;
                }
            } else {
                Toast.makeText(this, R.string.halo_server_not_found, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * The message id travels in the argument bundle under one key and is read back in
     * onCreateDialog. Cancelling finishes the activity, just as the OK button does.
     */
    public static class NotSupportedErrorDialog extends AppCompatDialogFragment {
        /**
         * Shows the dialog under the tag "Dialog".
         */
        public static void show2(VpnProfileControlActivity parent, int errorMessage) {
            Bundle bundle = new Bundle();
            bundle.putInt("org.strongswan.android.VpnNotSupportedError.MessageId", errorMessage);
            NotSupportedErrorDialog errorDialog = new NotSupportedErrorDialog();
            errorDialog.setArguments(bundle);
            errorDialog.show(parent.getSupportFragmentManager(), "Dialog");
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            int messageId = requireArguments().getInt("org.strongswan.android.VpnNotSupportedError.MessageId");
            InputDialog dialog = new InputDialog(requireContext());
            dialog.setTitle(R.string.vpn_not_supported_title);
            CharSequence message = dialog.message = dialog.getContext().getText(messageId);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            // OK finishes the activity through FinishOnClickListener.
            return dialog.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this)).create();
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }

    /**
     * True while the system consent dialog is open; saved in onSaveInstanceState.
     */
    public boolean waitingForResult;

    public HaloServer selectedServer;

    public VpnStateService vpnService;

    /**
     * Holds the chosen server under action_default_vpn_server until onActivityResult uses it.
     */
    public Bundle pendingArgs;
}
