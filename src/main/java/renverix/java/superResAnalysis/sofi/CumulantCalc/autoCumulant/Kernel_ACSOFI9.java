package renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulant;

import renverix.java.superResAnalysis.sofi.CumulantCalc.autoCumulantWithLag.Kernel_ACSOFI9Lag;

/**
 * The absolute ninth-order cumulant of each interior pixel's time trace at zero lag, which is
 * what Kernel_ACSOFI9Lag computes.
 */
public class Kernel_ACSOFI9 extends Kernel_ACSOFI9Lag {
}
