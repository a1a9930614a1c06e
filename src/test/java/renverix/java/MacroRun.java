package renverix.java;

import ij.Macro;
import ij.plugin.PlugIn;

/** Runs a plugin as an ImageJ macro's run("Command", options) does: its dialogs take their answers from the options. */
public class MacroRun {

    public static void run(PlugIn plugin, String options) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        // ImageJ hands macro options only to threads named like its macro runner's
        thread.setName("Run$_" + name);
        Macro.setOptions(thread, options);
        try {
            plugin.run("");
        } finally {
            Macro.setOptions(thread, null);
            thread.setName(name);
        }
    }
}
