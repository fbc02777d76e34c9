// Stand-in for the device plugin's expect script runner.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public class ScriptTableTelnet {
    public static final TableFormat FORMAT = new TableFormat();

    static {
        FORMAT.addField(FieldFormat.create("send", 'S'));
        FORMAT.addField(FieldFormat.create("expect", 'S'));
    }

    public ScriptTableTelnet(Integer port, Integer connectTimeout, Integer readTimeout, RequestController request, String eol) {
    }

    public DataTable execute(String address, DataTable script, DataTable variables, TableFormat resultFormat) throws DeviceException {
        throw new UnsupportedOperationException("not yet");
    }
}
