// Stand-in for the server's device driver: adds its functions to the device contexts it drives.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.Context;

public class DeviceDriver {
    private final Context globalConfigContext;

    public DeviceDriver(Context globalConfigContext) {
        this.globalConfigContext = globalConfigContext;
    }

    public Context getGlobalConfigContext() {
        return globalConfigContext;
    }

    public void setupDeviceContext(DeviceContext context) {
    }
}
