// Stand-in for the server's device context: a context with its driver.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.server.ServerContext;

public class DeviceContext extends ServerContext {
    private final DeviceDriver driver;

    public DeviceContext(String name, DeviceDriver driver) {
        super(name);
        this.driver = driver;
    }

    public DeviceDriver getDriver() {
        return driver;
    }
}
