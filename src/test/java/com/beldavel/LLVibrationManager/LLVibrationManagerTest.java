/*
 * Checks that a vibration request, made once an LLActivity is set up, starts the system vibrator
 * for the given 300 milliseconds, read from Robolectric's shadow vibrator.
 */
package com.beldavel.LLVibrationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLVibrationManagerTest {

    @Test
    public void playsAOneShotVibration() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();

        // Only the 300 ms duration is asserted; the 128 and false arguments are not checked.
        LLVibrationManager.LLVibrationManagerPlayVibration(300, 128, false);

        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
