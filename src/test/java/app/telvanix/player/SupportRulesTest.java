/*
 * Checks that SupportReportPayload.description redacts links, email addresses, password lines and
 * bearer tokens, gives Other for a null topic with blank text, and caps its output at 1000
 * characters. It also checks that a PinCode value matches only its own PIN, and that two values
 * created for the same PIN differ.
 */
package app.telvanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules that keep secrets out of support reports and settings. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {
    @Test
    public void reportTextLosesLinksAddressesAndCredentials() {
        String text = SupportReportPayload.description(" Playback ",
                "Fails on http://tv.test/live/u/p/1.ts for me@mail.test\npassword: hunter2\nBearer abc.def");
        // The topic is trimmed and joined to the text with a colon, and the line breaks are kept.
        assertEquals("Playback: Fails on [redacted] for [redacted]\n[redacted]\n[redacted]", text);
        assertEquals("Other", SupportReportPayload.description(null, "  "));
        assertEquals(1000, SupportReportPayload.description("Other", "x".repeat(2000)).length());
    }

    @Test
    public void parentalPinMatchesOnlyItself() {
        String stored = PinCode.create("4321");
        assertTrue(PinCode.matches("4321", stored));
        assertFalse(PinCode.matches("1234", stored));
        assertFalse(PinCode.matches("4321", "not-a-stored-pin"));
        assertFalse(stored.equals(PinCode.create("4321")));
    }
}
