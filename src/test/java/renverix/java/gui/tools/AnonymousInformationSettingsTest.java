/*
 * Checks the anonymous-information settings dialog. It stores a new UID and the send choice in
 * Prefs, and keeps the first generated UID as the original. It prints a "changed UID" line to
 * System.out only when sending is on, and refuses a UID of the wrong length.
 */
package renverix.java.gui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import renverix.java.MacroRun;

public class AnonymousInformationSettingsTest {

    @Test
    public void newUidAndSendChoiceAreStoredAndTweeted() {
        // Both UIDs are cleared, so getUID must generate a fresh one and record it as the
        // original.
        Prefs.set("NJ.originalUID", "");
        Prefs.set("NJ.UID", "");
        String firstUid = new renverix.java.tools.utils.Prefs().getUID();
        assertTrue(firstUid.length() >= 6 && firstUid.length() <= 9);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The dialog's report of a UID change goes to standard output, so output is captured to
        // check for it.
        System.setOut(new PrintStream(out, true));
        try {
            MacroRun.run(new AnonymousInformationSettings_(), "send change=abcdefg");
            MacroRun.run(new AnonymousInformationSettings_(), "send change=hijklmn");
        } finally {
            System.setOut(stdout);
        }
        assertEquals("hijklmn", Prefs.get("NJ.UID", ""));
        assertTrue(Prefs.get("NJ.sendInformation", false));
        // Two changes later, the original UID still holds the one first generated.
        assertEquals(firstUid, Prefs.get("NJ.originalUID", ""));
        assertTrue(out.toString().contains("changed UID to abcdefg"));

        // with sending off, the change is stored but not tweeted
        out.reset();
        System.setOut(new PrintStream(out, true));
        try {
            // Without "send", sending turns off, so this change is stored but not reported.
            MacroRun.run(new AnonymousInformationSettings_(), "change=opqrstu");
        } finally {
            System.setOut(stdout);
        }
        assertEquals("opqrstu", Prefs.get("NJ.UID", ""));
        assertFalse(out.toString().contains("changed UID"));
    }

    @Test
    public void uidOfWrongLengthIsRefused() {
        // A 3-character UID is outside the accepted lengths, so the run leaves both the UID and
        // the send choice as they were.
        Prefs.set("NJ.UID", "123456789");
        Prefs.set("NJ.sendInformation", false);
        MacroRun.run(new AnonymousInformationSettings_(), "send change=abc");
        assertEquals("123456789", Prefs.get("NJ.UID", ""));
        assertFalse(Prefs.get("NJ.sendInformation", true));
    }
}
