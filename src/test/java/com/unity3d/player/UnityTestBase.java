package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher activity as Unity would, after the agreements, and reads what Unity got. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
    protected MainActivity activity;

    @Before
    public void startGame() {
        UnityPlayer.sentMessages().clear();
        BillingClient.testOnlyReset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.afterAgreements();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts Unity got under that message name, oldest first. */
    protected static List<String> sent(String name) {
        List<String> texts = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages()) {
            for (String[] message : UnityPlayer.sentMessages()) {
                if (message[1].equals(name)) {
                    texts.add(message[2]);
                }
            }
        }
        return texts;
    }

    /** The last text Unity got under that message name, or null. */
    protected static String lastSent(String name) {
        List<String> texts = sent(name);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Lets the main looper and other threads run until Unity has got that many such messages. */
    protected static List<String> await(String name, int count) throws InterruptedException {
        waitFor(() -> sent(name).size() >= count);
        return sent(name);
    }

    /** Lets the main looper and other threads run until done holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
