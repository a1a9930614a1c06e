package renverix.java.tools;

import ij.IJ;

import renverix.java.tools.utils.Prefs;

/**
 * Progress, status and the anonymous usage messages of the RenveRix plugins.
 */
public class Log {

    private Prefs prefs = new Prefs();

    public void progress(int current, int total) {
        IJ.showProgress(current, total);
    }

    public void status(String message) {
        IJ.showStatus(message);
    }

    /**
     * The anonymous usage message, with the UID, while sending is switched on. There is no usage
     * server: the message goes to the ImageJ log.
     */
    public void tweet(String message) {
        if (prefs.getSendInformation()) IJ.log("RenveRix usage (UID " + prefs.getUID() + "): " + message);
    }
}
