package renverix.java.superResAnalysis.sofi;

import ij.IJ;
import ij.Prefs;

import renverix.java.superResAnalysis.sofi.CumulantCalc._BaseXCSOFIKernel_;

/**
 * Evens out the order x order virtual-pixel groups of a cross-cumulant image; group (col,row) is
 * every order-th value from offset (col,row). Each group was built from factor pixels r1..rn at
 * other distances from their centroid r, so for a Gaussian PSF of standard deviation s it
 * carries the factor exp(-sum|rk-r|^2/(2s^2)). The method comes from NJ.QS.reweightMethod.
 */
public class PixelCorrections {

    private float[] data;
    private int width, height, order;
    /** PSF FWHM in input pixels: the given one, or the one found by "Minimization". */
    private float sigma;

    public PixelCorrections(float[] data, int width, int height, int order, float sigma) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.order = order;
        this.sigma = sigma;
    }

    /**
     * "Known PSF" divides each group by its factor for the given FWHM; "Minimization" first finds
     * the FWHM for which the corrected group means agree best; "SD Corrections" scales each group
     * so its standard deviation equals that of group (0,0).
     */
    public float[] correctPixels() {
        String method = Prefs.get("NJ.QS.reweightMethod", "Minimization");
        int nGroups = order * order;
        // sum of squared distances of each group's factor pixels to their centroid (input pixels)
        float[] spread = new float[nGroups];
        int[][][] factors = _BaseXCSOFIKernel_.factorOffsets(order, Prefs.get("NJ.QS.allowReps", true));
        for (int g = 0; g < nGroups; g++) {
            float cx = (float) (g % order) / order, cy = (float) (g / order) / order;
            for (int[] f : factors[g]) spread[g] += (f[0] - cx) * (f[0] - cx) + (f[1] - cy) * (f[1] - cy);
        }
        float[] mean = new float[nGroups], sd = new float[nGroups], count = new float[nGroups];
        for (int p = 0; p < data.length; p++) {
            int g = group(p);
            mean[g] += data[p];
            sd[g] += data[p] * data[p];
            count[g]++;
        }
        for (int g = 0; g < nGroups; g++) {
            mean[g] /= count[g];
            sd[g] = (float) Math.sqrt(Math.max(sd[g] / count[g] - mean[g] * mean[g], 0));
        }

        if (method.equals("Minimization")) {
            // the FWHM, in steps of 0.01 input pixels, whose corrected group means vary the least
            // relative to their average
            float best = Float.MAX_VALUE;
            for (float fwhm = 0.5f; fwhm <= 10; fwhm += 0.01f) {
                float sum = 0, sumSquares = 0;
                for (int g = 0; g < nGroups; g++) {
                    float corrected = mean[g] / factor(spread[g], fwhm);
                    sum += corrected;
                    sumSquares += corrected * corrected;
                }
                float variation = sumSquares * nGroups / (sum * sum);
                if (variation < best) {
                    best = variation;
                    sigma = fwhm;
                }
            }
            IJ.log("Minimization: PSF FWHM = " + sigma);
        }
        float[] scale = new float[nGroups];
        for (int g = 0; g < nGroups; g++) {
            if (method.equals("SD Corrections")) scale[g] = sd[g] == 0 ? 1 : sd[0] / sd[g];
            else if (method.equals("Known PSF") || method.equals("Minimization")) scale[g] = 1 / factor(spread[g], sigma);
            else scale[g] = 1;
        }
        float[] dataOut = new float[data.length];
        for (int p = 0; p < data.length; p++) dataOut[p] = data[p] * scale[group(p)];
        return dataOut;
    }

    public float getSigma() {
        return sigma;
    }

    private int group(int p) {
        return (p % width) % order + ((p / width) % order) * order;
    }

    /** exp(-spread/(2s^2)) for a Gaussian of the given FWHM. */
    private static float factor(float spread, float fwhm) {
        float s = fwhm / 2.3548f;
        return (float) Math.exp(-spread / (2 * s * s));
    }
}
