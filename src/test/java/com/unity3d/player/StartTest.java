/*
 * Checks that the launcher entry resolves to MainActivity and that ShowKeyboard hands its text to
 * Unity as "KeyboardListener". The check covers this activity and the earlier one in the other
 * package, which must do its keyboard setup in onCreate.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends UnityTestBase {
    @Test
    public void launcherStartsAndPassesKeyboardTextToUnity() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        activity.ShowKeyboard("abc", 1, 6);
        idle();
        assertEquals("abc", lastSent("KeyboardListener"));
    }

    @Test
    public void earlierActivitySetsUpTheKeyboardInOnCreate() {
        // Drops the messages from the base class's start-up, so only the earlier activity's output
        // is read.
        UnityPlayer.sentMessages().clear();
        com.gardera.main.MainActivity earlier = Robolectric.buildActivity(com.gardera.main.MainActivity.class).setup().get();
        earlier.ShowKeyboard("abc", 1, 6);
        idle();
        assertEquals("abc", lastSent("KeyboardListener"));
    }
}
