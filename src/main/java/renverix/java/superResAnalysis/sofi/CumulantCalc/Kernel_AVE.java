package renverix.java.superResAnalysis.sofi.CumulantCalc;

/**
 * The time average of each interior pixel (order 1 of every SOFI method).
 */
public class Kernel_AVE extends _BaseAutoCumulantKernel_ {
    public Kernel_AVE() {
        super(1, 0);
    }
}
