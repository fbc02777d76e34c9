// Stand-in for the device plugin's generic configuration-managed device driver.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.ccm.functions.RunConfigurationScriptImplementation;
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

    public static final TableFormat FOFT_RUN_SCRIPT = new TableFormat(1, 1, FieldFormat.create("scriptOutput", 'S', "scriptOutput"));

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
     * The default expect scripts (send, expect, ...) of the script table with that name, for the
     * device stand-in: read and write scripts log in with the sequence's username and password,
     * ccmConfigurationScripts with runScript's sshUsername and sshPassword.
     */
    public static DataTable getDefaultScripts(String variable) {
        DataTable scripts = new DataTable(VFT_SCRIPTS);
        switch (variable) {
            case "readConfigurationScripts":
                addScript(scripts, "Cisco IOS", "{username}", "Password:", "{password}", "router#", "show running-config", "router#");
                break;
            case "writeConfigurationScripts":
                addScript(scripts, "Cisco IOS", "{username}", "Password:", "{password}", "router#", "configure terminal", "router(config)#",
                        "{env/configuration}", "router(config)#", "end", "router#");
                break;
            default:
                addScript(scripts, "show version", "{sshUsername}", "Password:", "{sshPassword}", "router#", "show version", "router#");
                addScript(scripts, "show running-config", "{sshUsername}", "Password:", "{sshPassword}", "router#", "show running-config", "router#");
        }
        return scripts;
    }

    private static void addScript(DataTable scripts, String name, String... sendExpect) {
        DataTable script = new DataTable(ScriptTableTelnet.FORMAT);
        for (int i = 0; i < sendExpect.length; i += 2) {
            script.addRecord(sendExpect[i], sendExpect[i + 1]);
        }
        scripts.addRecord(name, script);
    }

    /**
     * Adds runScript: runs the named ccmConfigurationScripts script on telnetPort, or SSHPort
     * when SSH is chosen, and returns what it read as scriptOutput.
     */
    @Override
    public void setupDeviceContext(DeviceContext context) {
        FunctionDefinition runScript = new FunctionDefinition("runScript", RunConfigurationScriptImplementation.getRunConfigurationScriptFunctionInputFormat(context),
                FOFT_RUN_SCRIPT, "runScript");
        runScript.setImplementation((con, def, caller, request, parameters) -> {
            DataRecord input = parameters.rec();
            for (DataRecord rec : getGlobalConfigContext().getVariable("ccmConfigurationScripts", caller)) {
                if (rec.getString("ccmScriptName").equals(input.getString("ccmScriptName"))) {
                    int port = "SSH".equalsIgnoreCase(input.getString("controlProtocol")) ? input.getInt("SSHPort") : input.getInt("telnetPort");
                    String address = con.getVariable("connectionProperties", caller).rec().getString("address");
                    try {
                        DataTable read = new ScriptTableTelnet(port, input.getInt("connectionTimeout"), input.getInt("readTimeout"), request, "\r\n")
                                .execute(address, rec.getDataTable("ccmScript"), parameters, CCMContext.FOFT_CONFIGURATION_DATA);
                        DataTable result = new DataTable(FOFT_RUN_SCRIPT);
                        result.addRecord(read.rec().getString("configuration"));
                        return result;
                    } catch (DeviceException ex) {
                        throw new ContextException(ex);
                    }
                }
            }
            throw new ContextException("Script not found: " + input.getString("ccmScriptName"));
        });
        context.addFunctionDefinition(runScript);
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
