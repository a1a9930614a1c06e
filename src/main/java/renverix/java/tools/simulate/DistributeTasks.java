package renverix.java.tools.simulate;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.measure.ResultsTable;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simulates a stack of camera frames of point emitters from the settings stored in ImageJ Prefs
 * under NJ.Sim.*, and shows it as "Sim Data", the true emitter positions as "Simulated Points"
 * and the parameters in the Log. Emitter positions and blinking are worked out frame by frame,
 * then the frames are rendered and made noisy over as many threads as there are processors.
 */
public class DistributeTasks {

    private final boolean log = Prefs.get("NJ.Sim.log", true);
    private final String type = text("Type", "Uniform");
    private final String structure = text("Structure", "Single Point");
    private final int frameSize = (int) value("frameSize", 24);
    private final int frames = (int) value("noOfFrames", 1000);
    private final double pixelSize = value("pixelSize", 100);
    private final double psf = value("PSF", 135);
    private final int subPixels = (int) value("subPixels", 10);
    private final double photons = value("photons", 400000);
    private final double expTime = value("expTime", 0.04);
    private final double frameRate = value("frameRate", 20);
    private final double background = value("background", 140);
    private final double onTime = value("onTime", 0.15);
    private final double offTime = value("offTime", 0);
    private final double onAtStart = value("onAtStart", 1);
    private final double bleachTime = value("bleachTime", 5000);
    private final boolean noise = flag("noise", true);
    private final double qEff = value("qEff", 0.9);
    private final double emGain = value("emGain", 90);
    private final double ePerCount = value("ePerCount", 20);
    private final double readNoiseMean = value("readNoiseMean", 10);
    private final double readNoiseVar = value("readNoiseVar", 3);
    private final boolean drift = flag("drift", false);
    private final double driftVelocity = value("driftVelocity", -1000);
    private final double driftVariance = value("driftVariance", 0);
    private final boolean patternJitter = flag("patternJitter", false);
    private final double patternJitterRadius = value("patternJitterRadius", 50);
    private final boolean jitter = flag("jitter", false);
    private final double jitterRadius = value("jitterRadius", 5);
    private final boolean particleTable = flag("particleTable", true);

    /** Emitter positions in nm and photons per frame, indexed [frame][emitter]. */
    private double[][] x, y, n;

    /**
     * Simulates the data set the NJ.Sim.* settings describe and shows its windows.
     */
    public static void taskDistribution() {
        new DistributeTasks().simulate();
    }

    private void simulate() {
        boolean pair = structure.equals("Approaching Dot Pair");
        if (!type.equals("Uniform") || !(pair || structure.equals("Single Point"))) {
            IJ.error("Simulation", "Not simulated: " + type + ", " + structure);
            return;
        }
        double[] sep = new double[] {0, 0, 0};
        if (pair) sep = new double[] {value("qDot.initialDist", 500), value("qDot.finalDist", 0), Math.toRadians(value("qDot.angle", 45))};
        int emitters = pair ? 2 : 1;
        IJ.showStatus("Simulating emitters...");
        placeEmitters(emitters, sep);
        n = new double[frames][emitters];
        for (int e = 0; e < emitters; e++) blink(e);

        ImageStack stack = render();
        new ImagePlus("Sim Data", stack).show();
        if (particleTable) {
            ResultsTable rt = new ResultsTable();
            for (int f = 0; f < frames; f++) {
                for (int e = 0; e < emitters; e++) {
                    rt.incrementCounter();
                    rt.addValue("Frame", f + 1);
                    rt.addValue("Emitter", e + 1);
                    rt.addValue("Photons", n[f][e]);
                    rt.addValue("X (nm)", x[f][e]);
                    rt.addValue("Y (nm)", y[f][e]);
                }
            }
            rt.show("Simulated Points");
        }
        IJ.showStatus("Simulation done");
    }

    /**
     * Places each emitter about the frame centre in every frame, the pair's separation going
     * linearly from sep[0] to sep[1] nm along angle sep[2], then adds drift (frame f exposed at
     * (f+1)/frameRate), the pattern jitter of the frame and the jitter of each emitter.
     */
    private void placeEmitters(int emitters, double[] sep) {
        Random random = ThreadLocalRandom.current();
        double centre = frameSize * pixelSize / 2;
        double vx = driftVelocity + Math.sqrt(driftVariance) * random.nextGaussian();
        double vy = driftVelocity + Math.sqrt(driftVariance) * random.nextGaussian();
        x = new double[frames][emitters];
        y = new double[frames][emitters];
        for (int f = 0; f < frames; f++) {
            double half = (sep[0] + (sep[1] - sep[0]) * f / Math.max(1, frames - 1)) / 2;
            double t = (f + 1) / frameRate;
            double[] shift = patternJitter ? inDisc(patternJitterRadius, random) : new double[2];
            for (int e = 0; e < emitters; e++) {
                double sign = e == 0 ? 1 : -1;
                double[] own = jitter ? inDisc(jitterRadius, random) : new double[2];
                x[f][e] = centre + sign * half * Math.cos(sep[2]) + (drift ? vx * t : 0) + shift[0] + own[0];
                y[f][e] = centre + sign * half * Math.sin(sep[2]) + (drift ? vy * t : 0) + shift[1] + own[1];
            }
        }
    }

    /** A random offset spread evenly over a disc of the given radius. */
    private static double[] inDisc(double radius, Random random) {
        double r = radius * Math.sqrt(random.nextDouble());
        double phi = 2 * Math.PI * random.nextDouble();
        return new double[] {r * Math.cos(phi), r * Math.sin(phi)};
    }

    /**
     * Photons of one emitter in each frame: photons per second over the part of the exposure
     * [(f+1)/frameRate - expTime, (f+1)/frameRate] it is on. With offTime 0 it is always on; else it
     * starts on with probability onAtStart, stays on and off for exponential times of mean onTime
     * and offTime, and bleaches after an exponential time of mean bleachTime.
     */
    private void blink(int e) {
        if (offTime <= 0) {
            for (int f = 0; f < frames; f++) n[f][e] = photons * expTime;
            return;
        }
        Random random = ThreadLocalRandom.current();
        double end = Math.min(frames / frameRate, -bleachTime * Math.log(1 - random.nextDouble()));
        List<double[]> on = new ArrayList<double[]>();
        boolean isOn = random.nextDouble() < onAtStart;
        for (double t = 0; t < end; isOn = !isOn) {
            double next = Math.min(end, t - (isOn ? onTime : offTime) * Math.log(1 - random.nextDouble()));
            if (isOn) on.add(new double[] {t, next});
            t = next;
        }
        for (int f = 0; f < frames; f++) {
            double b = (f + 1) / frameRate, a = b - expTime, lit = 0;
            for (double[] span : on) lit += Math.max(0, Math.min(b, span[1]) - Math.max(a, span[0]));
            n[f][e] = photons * lit;
        }
    }

    /**
     * Renders the frames over threads: each pixel integrates the Gaussian PSF of every emitter over
     * subPixels x subPixels samples and adds the background; the camera then gives the expected
     * counts, or with noise on Poisson photons, EM gain and read noise.
     */
    private ImageStack render() {
        final float[][] pixels = new float[frames][];
        final AtomicInteger next = new AtomicInteger();
        Thread[] threads = new Thread[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    for (int f = next.getAndIncrement(); f < frames; f = next.getAndIncrement()) {
                        pixels[f] = frame(f);
                        IJ.showProgress(f, frames);
                    }
                }
            };
            threads[i].start();
        }
        try {
            for (Thread thread : threads) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        IJ.showProgress(1.0);
        ImageStack stack = new ImageStack(frameSize, frameSize);
        for (int f = 0; f < frames; f++) stack.addSlice(new FloatProcessor(frameSize, frameSize, pixels[f]));
        return stack;
    }

    /** One frame: the Gaussian is separable, so the sub-pixel sums are taken along x and y apart. */
    private float[] frame(int f) {
        double sigma = psf / pixelSize;
        double[] expected = new double[frameSize * frameSize];
        Arrays.fill(expected, background);
        for (int e = 0; e < x[f].length; e++) {
            if (n[f][e] <= 0) continue;
            double[] gx = profile(x[f][e] / pixelSize, sigma), gy = profile(y[f][e] / pixelSize, sigma);
            double scale = n[f][e] / (2 * Math.PI * sigma * sigma);
            for (int j = 0; j < frameSize; j++) {
                for (int i = 0; i < frameSize; i++) expected[j * frameSize + i] += scale * gx[i] * gy[j];
            }
        }
        Random random = ThreadLocalRandom.current();
        float[] counts = new float[expected.length];
        for (int p = 0; p < counts.length; p++) {
            if (!noise) {
                counts[p] = (float) (expected[p] * qEff * emGain / ePerCount + readNoiseMean);
                continue;
            }
            long electrons = poisson(expected[p] * qEff, random);
            double amplified = emGain > 1 && electrons > 0 ? gamma(electrons, random) * emGain : electrons * emGain;
            counts[p] = (float) (amplified / ePerCount + readNoiseMean + Math.sqrt(readNoiseVar) * random.nextGaussian());
        }
        return counts;
    }

    /** Mean over subPixels samples in each pixel of exp(-(u-centre)^2 / 2 sigma^2), u in pixels. */
    private double[] profile(double centre, double sigma) {
        double[] g = new double[frameSize];
        for (int i = 0; i < frameSize; i++) {
            for (int s = 0; s < subPixels; s++) {
                double d = i + (s + 0.5) / subPixels - centre;
                g[i] += Math.exp(-d * d / (2 * sigma * sigma)) / subPixels;
            }
        }
        return g;
    }

    /** A Poisson draw: by multiplication for small means, by Hormann's PTRS rejection above 30. */
    private static long poisson(double mean, Random random) {
        if (mean < 30) {
            long k = 0;
            for (double p = random.nextDouble(), limit = Math.exp(-mean); p > limit; k++) p *= random.nextDouble();
            return k;
        }
        double b = 0.931 + 2.53 * Math.sqrt(mean), a = -0.059 + 0.02483 * b;
        double invAlpha = 1.1239 + 1.1328 / (b - 3.4), vr = 0.9277 - 3.6224 / (b - 2);
        while (true) {
            double u = random.nextDouble() - 0.5, v = random.nextDouble(), us = 0.5 - Math.abs(u);
            long k = (long) Math.floor((2 * a / us + b) * u + mean + 0.43);
            if (us >= 0.07 && v <= vr) return k;
            if (k < 0 || (us < 0.013 && v > us)) continue;
            if (Math.log(v * invAlpha / (a / (us * us) + b)) <= -mean + k * Math.log(mean) - logFactorial(k)) return k;
        }
    }

    /** ln k!, summed for small k, by Stirling's series above. */
    private static double logFactorial(long k) {
        if (k < 10) {
            double sum = 0;
            for (int i = 2; i <= k; i++) sum += Math.log(i);
            return sum;
        }
        double z = k + 1;
        return (z - 0.5) * Math.log(z) - z + 0.5 * Math.log(2 * Math.PI) + 1 / (12 * z) - 1 / (360 * z * z * z);
    }

    /** A Gamma draw of the given shape (at least 1) and scale 1, by Marsaglia and Tsang. */
    private static double gamma(double shape, Random random) {
        double d = shape - 1.0 / 3, c = 1 / Math.sqrt(9 * d);
        while (true) {
            double z = random.nextGaussian(), v = Math.pow(1 + c * z, 3);
            if (v > 0 && Math.log(random.nextDouble()) < 0.5 * z * z + d - d * v + d * Math.log(v)) return d * v;
        }
    }

    private double value(String key, double def) {
        double v = Prefs.get("NJ.Sim." + key, def);
        if (log) IJ.log(key + ": " + v);
        return v;
    }

    private boolean flag(String key, boolean def) {
        boolean v = Prefs.get("NJ.Sim." + key, def);
        if (log) IJ.log(key + ": " + v);
        return v;
    }

    private String text(String key, String def) {
        String v = Prefs.get("NJ.Sim." + key, def);
        if (log) IJ.log(key + ": " + v);
        return v;
    }
}
