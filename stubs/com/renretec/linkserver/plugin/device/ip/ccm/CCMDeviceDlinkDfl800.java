// Stand-in for the device plugin's D-Link DFL-800 driver: its default backup and restore sequences.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceDlinkDfl800 {

    /**
     * Appends the "D-Link DFL-800" configuration: backup and restore by FTP.
     */
    public static DataTable getDefaultCCMConfigurations(DataTable table) {
        return CCMDeviceGeneric.addTransferConfiguration(table, "D-Link DFL-800", "ftp", 21);
    }
}
