package com.fenrivel.haloswan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivel.haloswan.ui.MainActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher (the splash screen) plays its logo bounce and moves on to the main
 * screen, which shows the VPN status, the selected location and the connect control. Also the
 * README's start command: it prints the screen reached and its texts and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherGoesThroughTheSplashToTheMainScreen() throws Exception {
        AppRunner runner = new AppRunner();
        Activity screen = runner.launch(20000, MainActivity.class);
        List<String> texts = AppRunner.visibleTexts(screen);
        File png = AppRunner.screenshot(screen, new File(System.getProperty("start.png", "target/start-screen.png")));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + texts);
        System.out.println("PNG: " + png.getAbsolutePath());

        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(texts.contains(screen.getString(R.string.main_disconnected)));
        assertTrue(texts.contains(screen.getString(R.string.main_best_location)));
        assertTrue(texts.contains(screen.getString(R.string.main_connect)));
    }
}
