package com.dalrenex.triofox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN as Settings stores it: encrypted for the settings database, decrypted to compare. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void pinSurvivesAesRoundTrip() {
        // The stored form must differ from the PIN, and decrypting it must give the same four
        // digits back.
        String stored = Common.AesEncrypt("4711");
        assertNotEquals("4711", stored);
        assertEquals("4711", Common.AesDecrypt(stored));
    }
}
