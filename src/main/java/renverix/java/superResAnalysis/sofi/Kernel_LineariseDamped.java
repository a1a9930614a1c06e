package renverix.java.superResAnalysis.sofi;

import ij.IJ;
import ij.Prefs;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.util.Arrays;

/**
 * Deconvolves and linearises a SOFI image: threshold, (damped) Richardson-Lucy with the SOFI
 * image's PSF, order-th root, reconvolution. The options are the NJ.QS.RL.* keys LRDeconvolve_'s
 * dialog stores, read at setup. Plain Java (the Gaussian convolutions are ImageJ's GaussianBlur),
 * not an Aparapi kernel; data holding several width*height slices back to back is processed
 * slice by slice.
 */
public class Kernel_LineariseDamped {

    private static final double FWHM_TO_SIGMA = 1 / (2 * Math.sqrt(2 * Math.log(2)));
    /** Sharpness of the damping, as in White's damped Richardson-Lucy. */
    private static final int DAMPING_POWER = 10;

    private float[] data;
    private int width, height, order, iterations;
    private boolean thresholdQ, damped, linearise, reconvolve, showProgress;
    private float threshold;
    /** Gaussian sigmas, in the image's own pixels, of the SOFI PSF and of the reconvolution. */
    private double psfSigma, reconvolveSigma;
    private final GaussianBlur blur = new GaussianBlur();

    /**
     * Reads the NJ.QS.RL.* options and fixes the PSFs: the SOFI PSF has FWHM sigma/sqrt(order)
     * input pixels, the linearised image's resolution FWHM sigma/order input pixels; the
     * cross-cumulant method (methodIdx 1) has order image pixels per input pixel.
     *
     * @param data         the SOFI image, or several back to back; left unchanged
     * @param sigma        FWHM of the microscope PSF in input pixels
     * @param showProgress true when the deconvolution runs on its own (LRDeconvolve_), so each
     *                     iteration is shown in ImageJ's status and progress bars; false inside
     *                     the SOFI analysis (SOFIHandler), which reports its own progress
     */
    public void setup(float[] data, int width, int height, int order, int methodIdx, float sigma, boolean showProgress) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.order = order;
        this.showProgress = showProgress;
        thresholdQ = Prefs.get("NJ.QS.RL.thresholdQ", true);
        threshold = (float) Prefs.get("NJ.QS.RL.threshold", 5.);
        iterations = (int) Prefs.get("NJ.QS.RL.RLiterations", 10);
        damped = Prefs.get("NJ.QS.RL.damped", true);
        linearise = Prefs.get("NJ.QS.RL.linearise", true);
        reconvolve = Prefs.get("NJ.QS.RL.reconvolve", true);
        double pixelsPerInputPixel = methodIdx == 1 ? order : 1;
        psfSigma = sigma / Math.sqrt(order) * pixelsPerInputPixel * FWHM_TO_SIGMA;
        reconvolveSigma = sigma / (double) order * pixelsPerInputPixel * FWHM_TO_SIGMA;
        blur.showProgress(false);
    }

    /**
     * Returns a new array of the data's size. Values below the threshold (or below 0, which the
     * Richardson-Lucy iterations and the root cannot take) become 0; the iterations start from
     * that image.
     */
    public float[] linearise() {
        int wh = width * height;
        int nSlices = data.length / wh;
        float[] out = new float[data.length];
        for (int s = 0; s < nSlices; s++) {
            float[] d = Arrays.copyOfRange(data, s * wh, (s + 1) * wh);
            double noise = damped ? noiseLevel(d) : 0;
            float max = -Float.MAX_VALUE;
            for (float v : d) max = Math.max(max, v);
            float cut = thresholdQ ? max * threshold / 100f : 0;
            for (int i = 0; i < wh; i++) if (d[i] < cut) d[i] = 0;

            float[] u = richardsonLucy(d, noise, s, nSlices);
            if (linearise) for (int i = 0; i < wh; i++) u[i] = (float) Math.pow(u[i], 1. / order);
            if (reconvolve) convolve(u, reconvolveSigma);
            System.arraycopy(u, 0, out, s * wh, wh);
        }
        return out;
    }

    /**
     * Richardson-Lucy: u times the PSF-convolved ratio d/(PSF*u). Damped, the correction (d-m)/m
     * of each pixel fades to nothing as the model m comes within the data's noise level of d
     * (factor U^(N-1)(N-(N-1)U), U = min(((d-m)/noise)^2, 1)), so noise is not amplified there;
     * noise 0 leaves it undamped.
     */
    private float[] richardsonLucy(float[] d, double noise, int slice, int nSlices) {
        int wh = d.length;
        float[] u = d.clone();
        for (int it = 0; it < iterations; it++) {
            if (showProgress) {
                IJ.showStatus("SOFI deconvolution: iteration " + (it + 1) + "/" + iterations);
                IJ.showProgress(slice * iterations + it, nSlices * iterations);
            }
            float[] ratio = u.clone();
            convolve(ratio, psfSigma);
            for (int i = 0; i < wh; i++) {
                float m = ratio[i];
                if (m <= 0) {
                    ratio[i] = 1;
                    continue;
                }
                double c = (d[i] - m) / m;
                if (noise > 0) {
                    double dev = (d[i] - m) / noise;
                    double U = Math.min(dev * dev, 1);
                    c *= Math.pow(U, DAMPING_POWER - 1) * (DAMPING_POWER - (DAMPING_POWER - 1) * U);
                }
                ratio[i] = (float) (1 + c);
            }
            convolve(ratio, psfSigma);
            for (int i = 0; i < wh; i++) u[i] *= ratio[i];
        }
        return u;
    }

    /**
     * Noise standard deviation of the data before thresholding, from the median absolute
     * difference of horizontal neighbours (1.4826 MAD / sqrt 2); 0 for noise-free data.
     */
    private double noiseLevel(float[] d) {
        float[] diffs = new float[(width - 1) * height];
        int n = 0;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width - 1; x++)
                diffs[n++] = Math.abs(d[y * width + x + 1] - d[y * width + x]);
        if (n == 0) return 0;
        Arrays.sort(diffs);
        return 1.4826 * diffs[n / 2] / Math.sqrt(2);
    }

    /** Convolves the image in place with a Gaussian of the given sigma (image pixels). */
    private void convolve(float[] pixels, double sigma) {
        blur.blurGaussian(new FloatProcessor(width, height, pixels), sigma, sigma, 0.0002);
    }
}
