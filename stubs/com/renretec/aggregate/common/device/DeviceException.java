// Stand-in for the server's device exception.
package com.renretec.aggregate.common.device;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
