package com.fenrivel.haloswan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.teltetor.VpnManager;
import backend.BackendServer;

import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.StandInHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The location screen, from the main screen's location row, with the backend stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInHost.App.class)
public class ServerGroupActivityTest {
    @After
    public void stop() {
        StandInHost.stopBackend();
    }

    @Test
    public void pickALocation() throws Exception {
        AppRunner runner = new AppRunner();
        Activity main = runner.launch(20000, MainActivity.class);
        StandInHost.until(runner, () -> VpnManager.getInstance().serverList != null && !VpnManager.getInstance().serverList.isEmpty());
        main.findViewById(R.id.layoutSelect).performClick();
        Activity screen = runner.runUntil(1000, ServerGroupActivity.class);
        // Each row, free or locked, shows its country's flag.
        RecyclerView rows = ((ServerGroupActivity) screen).serverList.getRecyclerView();
        runner.runUntil(500, null);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.ImageView flag = rows.getChildAt(i).findViewById(R.id.ivCountryFlag);
            if (flag != null) assertNotNull("no flag in row " + i, flag.getDrawable());
        }
        List<String> texts = AppRunner.visibleTexts(screen);
        // The best location first, then the locked VIP locations of the stand-in.
        assertEquals(main.getString(R.string.main_best_location), texts.get(texts.indexOf(screen.getString(R.string.halo_locations)) + 2));

        // Refresh fetches the list again.
        int fetched = BackendServer.count("/api/server/short/A/");
        shadowOf(screen).clickMenuItem(R.id.actionRefresh);
        StandInHost.until(runner, () -> BackendServer.count("/api/server/short/A/") > fetched);
        assertEquals(fetched + 1, BackendServer.count("/api/server/short/A/"));

        // A search with no match says so.
        ((EditText) screen.findViewById(R.id.locationSearch)).setText("atlantis");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.locationNoResults).getVisibility());

        // A search narrows the rows to Tokyo; its server answered the ping.
        ((EditText) screen.findViewById(R.id.locationSearch)).setText("Tokyo");
        assertEquals(View.GONE, screen.findViewById(R.id.locationNoResults).getVisibility());
        StandInHost.until(runner, () -> rows.getChildAt(0) != null && ((TextView) rows.getChildAt(0).findViewById(R.id.tvSpeed)).getText().toString().matches("\\d+"));
        texts = AppRunner.visibleTexts(screen);
        assertTrue(texts.contains("Japan"));
        assertFalse(texts.contains("Germany"));
        View row = rows.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.tvSpeed)).getText().toString().matches("[1-9]\\d*"));

        // A tap selects it and the main screen shows it.
        row.findViewById(R.id.locationSelectRow).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Japan - Tokyo", ((TextView) main.findViewById(R.id.tvLocation)).getText().toString());
    }
}
