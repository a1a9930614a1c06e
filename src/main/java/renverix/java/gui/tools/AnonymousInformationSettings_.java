/*
 * Dialog that sets the anonymous usage-information flag and the UID through the inherited prefs
 * object, using the four hooks of _BaseDialog_. loadSettings checks the new UID's length, and
 * execute then stores both values and logs the change.
 */
package renverix.java.gui.tools;

import ij.gui.NonBlockingGenericDialog;

import java.io.IOException;

import renverix.java.gui._BaseDialog_;
import renverix.java.tools.utils.Prefs;

/**
 * Set the anonymous information options of RenveRix-Core
 *
 */
public class AnonymousInformationSettings_ extends _BaseDialog_ {

    private boolean send;
    private String newUID;

    @Override
    public boolean beforeSetupDialog(String arg) {
        // Sets both inherited flags to false and returns true.
        autoOpenImp = false;
        useSettingsObserver = false;
        return true;
    }

    @Override
    public void setupDialog() {
        gd = new NonBlockingGenericDialog("Anonymous Information...");
        gd.addCheckbox("Send anonymous usage information? (will help develop RenveRix)", prefs.getSendInformation());
        gd.addStringField("Change unique identifier (UID, 6 to 9 chars)", prefs.getUID());
        gd.addMessage("Note, the UID information is sent to the RenveRix development team. By default a random number.\n" +
                "You may loose anonymity if you choose an UID that can be traced to you.");
    }

    @Override
    public boolean loadSettings() {
        send = gd.getNextBoolean();
        newUID = gd.getNextString();
        // Accepts 6 to 9 characters inclusive: "abc12" (5) and "abcdefghij" (10) are rejected,
        // "abcdef" is accepted.
        if (newUID.length() < 6 || newUID.length() > 9) return false;
        return true;
    }

    @Override
    public void execute() throws InterruptedException, IOException {
        prefs.setSendInformation(send);
        // Read before setUID so the replaced value is still there to be recorded below.
        String oldUID = prefs.getUID();
        log.tweet("changed UID to "+newUID);
        prefs.setUID(newUID);
        // remember the first UID ever replaced
        if (Prefs.get("NJ.originalUID","").equals("")) Prefs.set("NJ.originalUID",oldUID);
    }
}
