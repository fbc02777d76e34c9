// Stand-in for the device plugin's SCP upload.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceException;

public class ScpPut extends ScpGet {
    private final Data data;

    public ScpPut(String address, DataRecord settings, Data data) {
        super(address, settings, null);
        this.data = data;
    }

    @Override
    public String execute() throws DeviceException {
        transfer(data.getData());
        return null;
    }
}
