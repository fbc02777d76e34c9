// Stand-in for the device plugin's Cisco IOS driver: its default backup and restore sequences.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceCiscoIOS {

    /**
     * Appends the "Cisco IOS" configuration: backup and restore by an expect script over telnet or SSH.
     */
    public static DataTable getDefaultCCMConfigurations(DataTable table) {
        return CCMDeviceGeneric.addConfiguration(table, "Cisco IOS", "{executeExpectScript(\"Cisco IOS\", {protocol})}",
                "{executeExpectScript(\"Cisco IOS\", {protocol})}",
                new Object[][]{{"protocol", "S", "telnet"}, {"telnetPort", "I", 23}, {"sshPort", "I", 22},
                        {"connectionTimeout", "I", 5000}, {"readTimeout", "I", 10000}, {"username", "S", ""},
                        {"password", "S", ""}, {"configurationType", "S", "running"}});
    }
}
