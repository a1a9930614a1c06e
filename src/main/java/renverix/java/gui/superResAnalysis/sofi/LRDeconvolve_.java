/*
 * Finds an image (the active window, or a folder opened as an image sequence), asks for
 * deconvolution settings that are prefilled from and saved back to ImageJ preferences, then feeds
 * the image's pixels to Kernel_LineariseDamped. In Single mode the kernel runs once and its output
 * becomes the result; in Stack mode it runs Max_iterations times and the first slice of each
 * output is appended to one stack. The result is shown as a new image named "deconvolutions".
 */
package renverix.java.gui.superResAnalysis.sofi;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.FolderOpener;
import ij.plugin.PlugIn;

import renverix.java.superResAnalysis.sofi.Kernel_LineariseDamped;
import renverix.java.tools.array.ImageStackToFromArray;

/**
 * Deconvolves a SOFI image, either once or repeatedly into a stack.
 */
public class LRDeconvolve_ implements PlugIn {

    /**
     * Set by setupImp and read by run; it stays null when no image is open and the folder prompt
     * yields nothing.
     */
    ImagePlus impToDeconvolve;

    Kernel_LineariseDamped myLinearise = new Kernel_LineariseDamped();

    @Override
    public void run(String arg) {

        setupImp();

        // Requested before the null check, so it runs even when no image was found.
        Runtime.getRuntime().gc();

        if (impToDeconvolve == null) return;

        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Quick SOFI Advanced Settings");
        gd.addCheckbox("Damped Noise Amplification", Prefs.get("NJ.QS.RL.damped", true));
        gd.addCheckbox("Threshold_noise_in_deconvolution?", Prefs.get("NJ.QS.RL.thresholdQ", true));
        gd.addNumericField("Threshold (%)", Prefs.get("NJ.QS.RL.threshold", 5.), 5);
        gd.addCheckbox("Liniarise_Brightness?", Prefs.get("NJ.QS.RL.linearise", true));
        gd.addCheckbox("ReConvolve?", Prefs.get("NJ.QS.RL.reconvolve", true));

        String[] items = {"Single", "Stack"};
        gd.addRadioButtonGroup("Single Image or Stack", items, 2, 1, Prefs.get("NJ.QS.RL.single", "Single"));

        //todo: add before image choice so these options change
        gd.addChoice("Method", new String[]{"Auto-Cumulant", "Cross-Cumulant"} , "Cross-Cumulant");
        gd.addNumericField("Order_of_SOFI_Image", Prefs.get("NJ.QS.RL.orderInt", 4), 0);
        gd.addNumericField("Microscope_PSF_FWHM (pix)", Prefs.get("NJ.QS.sigma", 3.0), 2);
        gd.addNumericField("Max_iterations", Prefs.get("NJ.QS.RL.RLiterations", 10), 0);

        gd.showDialog();
        if (gd.wasCanceled()) return;

        // The getNext calls take each kind of field in the order it was added, so booleans,
        // numbers, the radio group and the choice must be read in the same sequence as the add
        // calls above.
        boolean damped = gd.getNextBoolean();
        Prefs.set("NJ.QS.RL.damped", damped);
        boolean thresholdQ = gd.getNextBoolean();
        Prefs.set("NJ.QS.RL.thresholdQ", thresholdQ);
        float threshold = (float) gd.getNextNumber();
        Prefs.set("NJ.QS.RL.threshold", threshold);
        boolean liniarise = gd.getNextBoolean();
        Prefs.set("NJ.QS.RL.linearise", liniarise);
        boolean reConvolve = gd.getNextBoolean();
        Prefs.set("NJ.QS.RL.reconvolve", reConvolve);
        String singleOrStack = gd.getNextRadioButton();
        Prefs.set("NJ.QS.RL.single", singleOrStack);

        String method = gd.getNextChoice();
        int methodIdx;
        // Maps the choice label to an index: "Auto-Cumulant" gives 0 and "Cross-Cumulant" gives 1;
        // 2 is reached only for a label outside those two.
        if (method.equals("Auto-Cumulant")) {
            methodIdx = 0;
        } else if (method.equals("Cross-Cumulant")) {
            methodIdx = 1;
        } else methodIdx = 2;
        Prefs.set("NJ.QS.method", methodIdx);

        int order = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.RL.orderInt", order);
        float sigma = (float) gd.getNextNumber();
        Prefs.set("NJ.QS.sigma", sigma);
        int LRiterations = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.RL.RLiterations", LRiterations);



        if (gd.wasOKed()) {

            Prefs.savePreferences();

            IJ.log("SOFI Deconvolution Started...");

            // Starts empty with the source size; Single mode replaces it, while Stack mode fills
            // it slice by slice.
            ImageStack deconvolvedImsOut = new ImageStack(impToDeconvolve.getWidth(),impToDeconvolve.getHeight());

            float[] Analysed = ImageStackToFromArray.ImageStackToFloatArray(impToDeconvolve.getImageStack());
            // A second, separate conversion of the same stack; Single mode uses Analysed and Stack
            // mode uses tempFloat.
            float [] tempFloat = ImageStackToFromArray.ImageStackToFloatArray(impToDeconvolve.getImageStack());

            if (singleOrStack.equals("Single")) {
                myLinearise.setup(Analysed, impToDeconvolve.getWidth(), impToDeconvolve.getHeight(), order, methodIdx, sigma, true);
                deconvolvedImsOut = ImageStackToFromArray.ImageStackFromFloatArray(myLinearise.linearise(),impToDeconvolve.getWidth(),impToDeconvolve.getHeight());
            } else {
                for (int i = 0; i < LRiterations; i++) {
                    // Before each pass the stored iteration count is set to the pass number, i+1;
                    // the input array and other arguments stay the same for every pass.
                    Prefs.set("NJ.QS.RL.RLiterations", i+1);
                    myLinearise.setup(tempFloat, impToDeconvolve.getWidth(), impToDeconvolve.getHeight(), order, methodIdx, sigma, true);
                    float[] tempFloat2 = myLinearise.linearise();
                    ImageStack tempIms = ImageStackToFromArray.ImageStackFromFloatArray(tempFloat2,impToDeconvolve.getWidth(),impToDeconvolve.getHeight());
                    // Only slice 1 of each pass's output is kept, so Max_iterations 10 gives a
                    // 10-slice result.
                    deconvolvedImsOut.addSlice(tempIms.getProcessor(1));
                    // Progress runs from 0/(n-1) to (n-1)/(n-1); with 10 iterations that is 0/9 up
                    // to 9/9.
                    IJ.showProgress(i, LRiterations -1);
                }
            }

            new ImagePlus("deconvolutions", deconvolvedImsOut).show();

        }
    }

    private void setupImp() {

        impToDeconvolve = WindowManager.getCurrentImage();

        if (impToDeconvolve == null) {
            // The chosen folder is opened as an image sequence; a null result ends setup and run
            // then returns.
            impToDeconvolve = FolderOpener.open(IJ.getDirectory("Choose image sequence to analyse..."));
            if (impToDeconvolve == null) return;
            impToDeconvolve.show();
        }
        IJ.log("selected image:" + impToDeconvolve.getTitle());
    }

}
