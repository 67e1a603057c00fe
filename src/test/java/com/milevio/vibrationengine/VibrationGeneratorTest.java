/*
 * Plays the Alert vibration type on a plain activity, then reads back what Robolectric's shadow
 * Vibrator received.
 */
package com.milevio.vibrationengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibrationGeneratorTest {

    @Test
    public void typePatternReachesTheVibrator() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VibrationGenerator.play(activity, VibrationGenerator.VibrationType.Alert.ordinal());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The values alternate wait and vibrate times in milliseconds: no delay, 200 on, 100 off,
        // 300 on.
        assertArrayEquals(new long[] {0, 200, 100, 300}, shadowOf(vibrator).getPattern());
        // A repeat index of -1 plays the pattern once.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }
}
