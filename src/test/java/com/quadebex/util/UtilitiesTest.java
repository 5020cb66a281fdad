/*
 * Robolectric checks of three helpers. BitmapGenerator renders text into a bitmap, CountriesNames
 * maps region codes to country names, and NetworkState.isOnline follows the active network that
 * ConnectivityManager reports.
 */
package com.quadebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void textBitmapFitsTheTextWithPaddingBelow() {
        Bitmap image = BitmapGenerator.getTextAsBitmap("vpn", 20f, Color.RED);
        assertTrue(image.getWidth() > 0);
        // At text size 20 the bitmap must be at least 25 pixels high, which leaves at least 5
        // pixels beyond the size.
        assertTrue(image.getHeight() >= 25);
    }

    @Test
    public void countriesMapCodesToNamesInTheDefaultLocale() {
        Map<String, String> countries = CountriesNames.getCountries();
        // Compares against Locale's own display name for DE, so the check holds in whatever
        // default locale the test runs.
        assertEquals(new Locale("", "DE").getDisplayCountry(), countries.get("DE"));
        assertTrue(countries.size() > 200);
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        // Robolectric's ConnectivityManager reports an active network by default, so the first
        // call is true. Setting the active network info to null must turn the result false.
        assertTrue(NetworkState.isOnline());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isOnline());
    }
}
