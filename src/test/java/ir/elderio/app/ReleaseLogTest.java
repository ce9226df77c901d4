/*
 * Checks ReleaseLog's pure helpers directly, with no activity running: consoleLine keeps only
 * ERROR messages, moduleOf cuts a source down to a short file name, and codeOf takes an error name
 * off the front of a message, falling back to "error".
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReleaseLogTest {

    @Test
    public void onlyErrorsMakeALineAndNegativeLinesBecomeZero() {
        // A WARNING or null level gives no line at all, while an ERROR with a null source and null
        // message still gives one, with the negative line clamped to 0.
        assertNull(ReleaseLog.consoleLine("WARNING", "app.js", 1, "Error: x"));
        assertNull(ReleaseLog.consoleLine(null, "app.js", 1, "Error: x"));
        assertEquals("js inline:0 error", ReleaseLog.consoleLine("ERROR", null, -4, null));
    }

    @Test
    public void moduleIsTheBareFileName() {
        // The query and fragment are dropped in either order, a path ending in a slash gives
        // inline, the space and brackets become underscores, and an 83-character name is capped at
        // 64.
        assertEquals("app.js", ReleaseLog.moduleOf("https://localhost/a/b/app.js?v=2#top"));
        assertEquals("sw.js", ReleaseLog.moduleOf("sw.js#x?y"));
        assertEquals("inline", ReleaseLog.moduleOf("https://localhost/"));
        assertEquals("my_file__.js", ReleaseLog.moduleOf("/my file().js"));
        assertEquals(64, ReleaseLog.moduleOf("x".repeat(80) + ".js").length());
    }

    @Test
    public void codeIsAnErrorOrExceptionNameOffTheFront() {
        // The name counts after an optional Uncaught or Uncaught (in promise) prefix, bare or
        // before a colon; a name not at the front, a name followed by more words, an over-long
        // name or null all give "error".
        assertEquals("TypeError", ReleaseLog.codeOf("Uncaught TypeError: Ali is null"));
        assertEquals("RangeError", ReleaseLog.codeOf("Uncaught (in promise) RangeError: 09121234567"));
        assertEquals("QuotaExceededException", ReleaseLog.codeOf("QuotaExceededException"));
        assertEquals("error", ReleaseLog.codeOf("Ali: TypeError"));
        assertEquals("error", ReleaseLog.codeOf("Uncaught Error x: y"));
        assertEquals("error", ReleaseLog.codeOf("E" + "x".repeat(41) + "Error: too long"));
        assertEquals("error", ReleaseLog.codeOf(null));
    }
}
