package renverix.java.tools.utils;

import java.util.Random;

/**
 * The RenveRix settings kept in ImageJ's preferences, under keys starting with "NJ.". Values set
 * here are saved at once, so they outlast a restart of ImageJ.
 */
public class Prefs extends ij.Prefs {

    public boolean getSendInformation() {
        return get("NJ.sendInformation", false);
    }

    public void setSendInformation(boolean send) {
        set("NJ.sendInformation", send);
        savePreferences();
    }

    /** The unique identifier: by default a random number, made once and kept. */
    public String getUID() {
        String uid = get("NJ.UID", "");
        if (uid.equals("")) setUID(uid = String.valueOf(100000000 + new Random().nextInt(900000000)));
        return uid;
    }

    public void setUID(String uid) {
        set("NJ.UID", uid);
        savePreferences();
    }

    public boolean getUseExperimental() {
        return get("NJ.useExperimental", false);
    }

    public void setUseExperimental(boolean useExperimental) {
        set("NJ.useExperimental", useExperimental);
        savePreferences();
    }

    /** Remembers the checksum of the experimental jar just installed. */
    public void justInstalledNewExperimentalVersion(long crc32) {
        set("NJ.experimentalCRC32", String.valueOf(crc32));
        savePreferences();
    }
}
