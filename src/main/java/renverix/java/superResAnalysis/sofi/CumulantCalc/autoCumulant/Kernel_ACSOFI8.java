package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI8Lag;

/**
 * The absolute eighth-order cumulant of each interior pixel's time trace at zero lag, which is
 * what Kernel_ACSOFI8Lag computes.
 */
public class Kernel_ACSOFI8 extends Kernel_ACSOFI8Lag {
}
