// Stand-in for the device plugin's SCP download.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public class ScpGet {
    public static final TableFormat FORMAT_SETTINGS = new TableFormat(1, 1);

    static {
        FORMAT_SETTINGS.addField(FieldFormat.create("port", 'I'));
        FORMAT_SETTINGS.addField(FieldFormat.create("username", 'S'));
        FORMAT_SETTINGS.addField(FieldFormat.create("password", 'S'));
        FORMAT_SETTINGS.addField(FieldFormat.create("filename", 'S'));
    }

    public ScpGet(String address, DataRecord settings, TableFormat resultFormat) {
    }

    public String execute() throws DeviceException {
        throw new UnsupportedOperationException("not yet");
    }
}
