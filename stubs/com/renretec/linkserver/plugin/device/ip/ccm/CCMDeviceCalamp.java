// Stand-in for the device plugin's CalAmp driver: its default backup and restore sequences.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceCalamp {

    /**
     * Appends the "CalAmp" configuration: backup and restore by TFTP.
     */
    public static DataTable getDefaultCCMConfigurations(DataTable table) {
        return CCMDeviceGeneric.addTransferConfiguration(table, "CalAmp", "tftp", 69);
    }
}
