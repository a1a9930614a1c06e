package renverix.java.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import java.io.IOException;

import renverix.java.tools.Log;
import renverix.java.tools.utils.Prefs;

/**
 * Base of the RenveRix dialog plugins. run drives the subclass: beforeSetupDialog, the current
 * image when autoOpenImp is set, setupDialog (which creates gd), the dialog itself (with a
 * settings observer that reloads the settings and previews on every change when
 * useSettingsObserver is set), loadSettings and finally execute.
 */
public abstract class _BaseDialog_ implements PlugIn {

    protected NonBlockingGenericDialog gd;
    protected ImagePlus imp, impPreview;
    protected boolean autoOpenImp = true;
    protected boolean useSettingsObserver = false;
    protected Prefs prefs = new Prefs();
    protected Log log = new Log();

    @Override
    public void run(String arg) {
        if (!beforeSetupDialog(arg)) return;
        if (autoOpenImp) {
            imp = WindowManager.getCurrentImage();
            if (imp == null) {
                IJ.open();
                imp = WindowManager.getCurrentImage();
            }
            if (imp == null) return;
        }
        setupDialog();
        if (useSettingsObserver) {
            gd.addDialogListener((dialog, event) -> {
                if (loadSettings()) doPreview();
                return true;
            });
        }
        gd.showDialog();
        if (gd.wasCanceled()) return;
        if (!loadSettings()) return;
        try {
            execute();
        } catch (InterruptedException | IOException e) {
            IJ.handleException(e);
        }
    }

    /** Runs before anything else; false stops the plugin. */
    public boolean beforeSetupDialog(String arg) {
        return true;
    }

    /** Creates gd and its fields. */
    public abstract void setupDialog();

    /** Reads the dialog's fields; false stops the plugin. */
    public abstract boolean loadSettings();

    public abstract void execute() throws InterruptedException, IOException;

    /** Called after each change in the dialog when useSettingsObserver is set. */
    public void doPreview() {
    }
}
