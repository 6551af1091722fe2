/*
 * Checks Interpolator's linear range mapping and the Preferences helpers' round trip through the
 * default SharedPreferences.
 */
package com.tallevel.voicechanger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void mapRangeMapsLinearly() {
        // 5 is halfway through 0..10, so it maps to halfway through 100..200, which is 150. The
        // zero tolerance demands an exact result.
        assertEquals(150f, Interpolator.mapRange(5, 0, 10, 100, 200), 0f);
    }

    @Test
    public void preferencesReadBackWhatIsPutAndDefaultsWhenUnset() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(7, Preferences.getIntPref(ctx, "effect", 7));
        assertFalse(Preferences.getBoolPref(ctx, "first_run", false));

        // putIntPref returns the value it stored.
        assertEquals(3, Preferences.putIntPref(ctx, "effect", 3));
        assertEquals(3, Preferences.getIntPref(ctx, "effect", 7));
        // Writing straight to the default preferences shows that getBoolPref reads that same
        // store.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("first_run", true).apply();
        assertTrue(Preferences.getBoolPref(ctx, "first_run", false));
    }
}
