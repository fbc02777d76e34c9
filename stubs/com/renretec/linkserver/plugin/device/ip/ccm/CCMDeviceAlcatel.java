// Stand-in for the device plugin's Alcatel driver: its default backup and restore sequences.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceAlcatel {

    /**
     * Appends the "Alcatel" configuration: backup and restore by SCP.
     */
    public static DataTable getDefaultCCMConfigurations(DataTable table) {
        return CCMDeviceGeneric.addTransferConfiguration(table, "Alcatel", "scp", 22);
    }
}
