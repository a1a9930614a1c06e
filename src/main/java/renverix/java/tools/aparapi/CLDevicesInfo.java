package renverix.java.tools.aparapi;

import com.aparapi.device.Device;
import com.aparapi.device.OpenCLDevice;

/**
 * What the OpenCL device the kernels would run on offers.
 */
public class CLDevicesInfo {

    /** Global memory in bytes of the device Aparapi picks, 0 when it is no OpenCL device. */
    public static long getGlobalMemSize() {
        Device device = Device.best();
        return device instanceof OpenCLDevice ? ((OpenCLDevice) device).getGlobalMemSize() : 0;
    }
}
