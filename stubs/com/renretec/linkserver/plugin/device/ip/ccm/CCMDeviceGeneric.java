// Stand-in for the device plugin's generic configuration-managed device driver.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.plugin.context.models.rules.Rule;

public class CCMDeviceGeneric extends DeviceDriver {
    public static final TableFormat VFT_CONNECTION_SETTINGS = new TableFormat(1, 1);

    static {
        VFT_CONNECTION_SETTINGS.addField(FieldFormat.create("telnetPort", 'I', "telnetPort", 23));
        VFT_CONNECTION_SETTINGS.addField(FieldFormat.create("SSHPort", 'I', "SSHPort", 22));
        VFT_CONNECTION_SETTINGS.addField(FieldFormat.create("connectionTimeout", 'I', "connectionTimeout (ms)", 5000));
        VFT_CONNECTION_SETTINGS.addField(FieldFormat.create("readTimeout", 'I', "readTimeout (ms)", 10000));
    }

    /**
     * Rows of the script tables in the device plugin's global config context.
     */
    public static final TableFormat VFT_SCRIPTS = new TableFormat();

    static {
        VFT_SCRIPTS.addField(FieldFormat.create("ccmScriptName", 'S', "ccmScriptName"));
        VFT_SCRIPTS.addField(FieldFormat.create("ccmScript", 'T', "ccmScript").setDefault(new DataTable(ScriptTableTelnet.FORMAT)));
    }

    public CCMDeviceGeneric(Context globalConfigContext) {
        super(globalConfigContext);
    }

    /**
     * The escapes \r and \n in the text become those characters.
     */
    public static String encodeEolDelimiters(String text) {
        return text.replace("\\r", "\r").replace("\\n", "\n");
    }

    /**
     * The default expect scripts of the script table with that name.
     */
    public static DataTable getDefaultScripts(String variable) {
        return new DataTable(VFT_SCRIPTS);
    }

    /**
     * Appends a ccmConfiguration row with one-rule backup and restore sequences, both taking the
     * parameters given as {name, type, default}.
     */
    static DataTable addConfiguration(DataTable table, String name, String backup, String restore, Object[][] parameters) {
        DataTable format = new DataTable(DataTableBuilding.TABLE_FORMAT);
        for (Object[] parameter : parameters) {
            format.addRecord(parameter[0], parameter[1], parameter[0], parameter[2]);
        }
        DataRecord rec = table.addRecord();
        rec.setValue("name", name);
        rec.setValue("backup", new DataTable(Rule.FORMAT));
        rec.getDataTable("backup").addRecord(backup);
        rec.setValue("backupParametersFormat", format);
        rec.setValue("restore", new DataTable(Rule.FORMAT));
        rec.getDataTable("restore").addRecord(restore);
        rec.setValue("restoreParametersFormat", format.clone());
        return table;
    }

    /**
     * A file transfer configuration: FUNCTIONDownload backs up, FUNCTIONUpload restores.
     */
    static DataTable addTransferConfiguration(DataTable table, String name, String protocol, int port) {
        String arguments = "({serverAddress}, {port}, {directory}, {filename}, ";
        return addConfiguration(table, name,
                "{" + protocol + "Download" + arguments + "{username}, {password})}",
                "{" + protocol + "Upload" + arguments + "{env/configuration}, {username}, {password})}",
                new Object[][]{{"serverAddress", "S", ""}, {"port", "I", port}, {"directory", "S", ""},
                        {"filename", "S", "running-config"}, {"username", "S", ""}, {"password", "S", ""},
                        {"configurationType", "S", "running"}});
    }
}
