// Stand-in for the device plugin's SCP upload.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceException;

public class ScpPut {
    public ScpPut(String address, DataRecord settings, Data data) {
    }

    public void execute() throws DeviceException {
        throw new UnsupportedOperationException("not yet");
    }
}
