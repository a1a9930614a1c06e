package renverix.java.superResAnalysis.sofi.CumulantCalc;

import com.aparapi.Kernel;

import ij.Prefs;

/**
 * Base of the SOFI kernels: chooses the device they execute on.
 */
public abstract class _BaseSOFIKernel_ extends Kernel {

    /**
     * The best device Aparapi offers (an OpenCL GPU before the Java thread pool), or the Java
     * thread pool alone when the safe mode "Run all kernels in JTP" (NJ.QS.kernelMode) is on.
     */
    public void autoChooseDeviceForRenveRix() {
        setExecutionMode(Prefs.get("NJ.QS.kernelMode", false) ? EXECUTION_MODE.JTP : EXECUTION_MODE.AUTO);
    }
}
