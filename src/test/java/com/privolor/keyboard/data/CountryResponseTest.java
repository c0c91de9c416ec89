/*
 * Checks with Robolectric that a stored country survives a later bad answer: malformed JSON parses
 * to an empty response, and saving it leaves the earlier "DE" in storage.
 */
package com.privolor.keyboard.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryResponseTest {

    @Test
    public void serverAnswerIsKeptAndAnEmptyOneDoesNotReplaceIt() {
        Context context = RuntimeEnvironment.getApplication();
        CountryResponse.fromJsonString("{\"country\":\"DE\"}").save(context);
        assertEquals("DE", CountryResponse.load(context).country);

        // Parsing does not throw here; the test expects an empty response instead.
        CountryResponse broken = CountryResponse.fromJsonString("{not json");
        assertTrue(broken.isEmpty());
        broken.save(context);
        assertEquals("DE", CountryResponse.load(context).country);
    }
}
