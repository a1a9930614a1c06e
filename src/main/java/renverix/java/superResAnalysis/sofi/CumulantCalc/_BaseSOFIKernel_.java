package renverix.java.superResAnalysis.sofi.CumulantCalc;

import com.aparapi.Kernel;
import com.aparapi.device.Device;
import com.aparapi.device.OpenCLDevice;

import ij.Prefs;

/**
 * Base of the SOFI kernels: chooses the device they execute on.
 */
public abstract class _BaseSOFIKernel_ extends Kernel {

    /**
     * The best device Aparapi offers: an OpenCL device when there is one, else the Java thread
     * pool, which also runs all kernels when the safe mode "Run all kernels in JTP"
     * (NJ.QS.kernelMode) is on. Aparapi's own fallback to the thread pool is not used: it cuts
     * the range to a multiple of the processor count, leaving the last pixels unrun.
     */
    public void autoChooseDeviceForRenveRix() {
        boolean jtp = Prefs.get("NJ.QS.kernelMode", false) || !(Device.best() instanceof OpenCLDevice);
        setExecutionMode(jtp ? EXECUTION_MODE.JTP : EXECUTION_MODE.AUTO);
    }
}
