package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI7Lag;

/**
 * The absolute seventh-order cumulant of each interior pixel's time trace at zero lag, which is
 * what Kernel_ACSOFI7Lag computes.
 */
public class Kernel_ACSOFI7 extends Kernel_ACSOFI7Lag {
}
