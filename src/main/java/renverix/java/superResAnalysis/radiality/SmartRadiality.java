package renverix.java.superResAnalysis.radiality;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Arrays;
import java.util.stream.IntStream;

import renverix.java.tools.array.ImageStackToFromArray;

/**
 * Radiality transform of an image sequence onto a magnified grid. At the centre of each output
 * pixel the intensity gradient of the input (central differences, bilinearly interpolated) is
 * sampled on a ring of radius spatialRadius input pixels; the radiality R is the mean over the
 * ring of the cosine between the gradient and the direction to the centre. The output is the
 * intensity there (bicubic) times max(R,0) raised to 1/radialSensitivity, so it peaks where the
 * gradients converge, on the emitter.
 */
public class SmartRadiality {
    /** Samples on the ring. */
    private static final int RING_POINTS = 16;
    /** Ring offsets from an output pixel's centre, in magnified pixels. */
    private float[] ringX = new float[RING_POINTS];
    private float[] ringY = new float[RING_POINTS];
    /** Ring radius in magnified pixels. */
    private float spatialRadiusM;

    /**
     * Sets the ring radius (in input pixels) for the magnification of the next calculate.
     */
    public void setSpatialRadius(float spatialRadius, int magnification) {
        spatialRadiusM = spatialRadius * magnification;
        for (int k = 0; k < RING_POINTS; k++) {
            double angle = 2 * Math.PI * k / RING_POINTS;
            ringX[k] = (float) (spatialRadiusM * Math.cos(angle));
            ringY[k] = (float) (spatialRadiusM * Math.sin(angle));
        }
    }

    /**
     * Transforms every frame of imp into a 32-bit stack of (width·magnification)×(height·magnification)
     * slices.
     */
    public ImagePlus calculate(ImagePlus imp, int magnification, float radialSensitivity, boolean doTemporalSubtraction) {
        int width = imp.getWidth();
        int height = imp.getHeight();
        float[] pixels = ImageStackToFromArray.ImageStackToFloatArray(imp.getStack());
        float[] radiality = calculate(pixels, width, height, magnification, radialSensitivity, doTemporalSubtraction);
        ImageStack ims = ImageStackToFromArray.ImageStackFromFloatArray(radiality, width * magnification, height * magnification);
        return new ImagePlus(imp.getTitle() + " - Radiality", ims);
    }

    /**
     * Transforms frames of width×height given back to back; returns the magnified frames back to
     * back.
     */
    public float[] calculate(float[] pixels, int width, int height, int magnification, float radialSensitivity, boolean doTemporalSubtraction) {
        int wh = width * height;
        int nFrames = pixels.length / wh;
        if (doTemporalSubtraction) {
            float[] mean = new float[wh];
            for (int i = 0; i < nFrames * wh; i++) mean[i % wh] += pixels[i] / nFrames;
            float[] subtracted = new float[nFrames * wh];
            for (int i = 0; i < subtracted.length; i++) subtracted[i] = pixels[i] - mean[i % wh];
            pixels = subtracted;
        }
        int widthM = width * magnification;
        int heightM = height * magnification;
        float[] radiality = new float[nFrames * widthM * heightM];
        float[] gx = new float[wh];
        float[] gy = new float[wh];
        float power = 1 / radialSensitivity;
        for (int t = 0; t < nFrames; t++) {
            IJ.showStatus("Radiality: frame " + (t + 1) + "/" + nFrames);
            IJ.showProgress(t, nFrames);
            int offset = t * wh;
            int offsetM = t * widthM * heightM;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    gx[y * width + x] = (pixels[offset + y * width + Math.min(x + 1, width - 1)] - pixels[offset + y * width + Math.max(x - 1, 0)]) / 2;
                    gy[y * width + x] = (pixels[offset + Math.min(y + 1, height - 1) * width + x] - pixels[offset + Math.max(y - 1, 0) * width + x]) / 2;
                }
            }
            FloatProcessor fp = new FloatProcessor(width, height, Arrays.copyOfRange(pixels, offset, offset + wh));
            IntStream.range(0, heightM).parallel().forEach(yM -> {
                for (int xM = 0; xM < widthM; xM++) {
                    float cxM = xM + 0.5f;
                    float cyM = yM + 0.5f;
                    float sumCos = 0;
                    for (int k = 0; k < RING_POINTS; k++) {
                        float px = (cxM + ringX[k]) / magnification;
                        float py = (cyM + ringY[k]) / magnification;
                        float gxk = interpolate(gx, width, height, px, py);
                        float gyk = interpolate(gy, width, height, px, py);
                        float g = (float) Math.sqrt(gxk * gxk + gyk * gyk);
                        // the direction from the ring point to the centre is -ring
                        if (g > 0) sumCos -= (gxk * ringX[k] + gyk * ringY[k]) / (g * spatialRadiusM);
                    }
                    float r = Math.max(sumCos / RING_POINTS, 0);
                    float intensity = (float) fp.getBicubicInterpolatedPixel(cxM / magnification - 0.5, cyM / magnification - 0.5, fp);
                    radiality[offsetM + yM * widthM + xM] = intensity * (float) Math.pow(r, power);
                }
            });
        }
        IJ.showProgress(1.0);
        return radiality;
    }

    /**
     * Bilinear value at (x, y) in input pixels, pixel i covering [i, i+1); clamped at the edges.
     */
    private static float interpolate(float[] values, int width, int height, float x, float y) {
        x = Math.min(Math.max(x - 0.5f, 0), width - 1);
        y = Math.min(Math.max(y - 0.5f, 0), height - 1);
        int x0 = Math.min((int) x, width - 2);
        int y0 = Math.min((int) y, height - 2);
        float dx = x - x0;
        float dy = y - y0;
        int p = y0 * width + x0;
        return (1 - dy) * ((1 - dx) * values[p] + dx * values[p + 1]) + dy * ((1 - dx) * values[p + width] + dx * values[p + width + 1]);
    }
}
