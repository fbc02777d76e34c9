/*
 * Builds the input form for running a CCM configuration script on a device, and carries out that
 * run by delegating to the device context's runScript function. The input format combines the
 * script name, script parameters, a Telnet or SSH choice, the shared connection settings and SSH
 * credentials. When a device with a driver and a global config context is supplied, the format
 * also gets expression bindings: they offer script names, fill in the script parameters and hide
 * fields that do not belong to the chosen protocol. execute repackages the runScript result into a
 * fixed output format with a success flag.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceGeneric;

public class RunConfigurationScriptImplementation implements FunctionImplementation {

    public static final String VF_CCM_SCRIPT_NAME = "ccmScriptName";
    public static final String VF_CCM_SCRIPT = "ccmScript";
    public static final String VF_CCM_SCRIPT_PARAMETERS = "ccmScriptParameters";
    private static final String V_CONFIGURATION_SCRIPTS = "ccmConfigurationScripts";

    public static TableFormat getRunConfigurationScriptFunctionInputFormat(DeviceContext deviceContext) {
        TableFormat table = new TableFormat(1, 1);

        // The literal must equal VF_CCM_SCRIPT_NAME, because the choices binding and the
        // expressions below refer to the field through that constant.
        FieldFormat field = FieldFormat.create("ccmScriptName", FieldFormat.STRING_FIELD, Lres.get().getString("ccmScriptName"));
        field.setExtendableSelectionValues(true);
        table.addField(field);

        field = FieldFormat.create(VF_CCM_SCRIPT_PARAMETERS, 'T', Lres.get().getString("ccmScriptParameters"));
        table.addField(field);

        field = FieldFormat.create("controlProtocol", FieldFormat.STRING_FIELD, Lres.get().getString("ccmControlProtocol"));
        field.addSelectionValue("Telnet", "Telnet");
        field.addSelectionValue("SSH", "SSH");
        table.addField(field);

        table.addFields(CCMDeviceGeneric.VFT_CONNECTION_SETTINGS.getFields());

        field = FieldFormat.create("sshUsername", FieldFormat.STRING_FIELD, Cres.get().getString("username"));
        table.addField(field);

        field = FieldFormat.create("sshPassword", FieldFormat.STRING_FIELD, Cres.get().getString("password"));
        table.addField(field);

        // The device context, driver and global config context may each be absent. If any of them
        // is null, the format is returned without bindings, so no script names are offered and no
        // fields are hidden.
        if (deviceContext != null) {

            DeviceDriver driver = deviceContext.getDriver();

            if (driver != null) {

                Context configContext = driver.getGlobalConfigContext();

                if (configContext != null) {

                    String devicePluginPath = configContext.getPath();

                    String target = VF_CCM_SCRIPT_NAME + "#choices";

                    // With a config context path of P this yields
                    // {utilities:selectionValues("{P:ccmConfigurationScripts}", "{ccmScriptName}",
                    // "{ccmScriptName}")}, so the name choices come from the scripts variable held
                    // at that path.
                    String expr = "{utilities:selectionValues(\""
                            + "{" + devicePluginPath + ":" + V_CONFIGURATION_SCRIPTS + "}\", \"{"
                            + VF_CCM_SCRIPT_NAME + "}\", \"{" + VF_CCM_SCRIPT_NAME + "}\")}";
                    table.addBinding(target, expr);

                    // bind reference
                    expr = "{netmanagement:references({" + devicePluginPath + ":" + V_CONFIGURATION_SCRIPTS + "},"
                            + "{" + VF_CCM_SCRIPT_NAME + "},"
                            + "{.:}"
                            + ")" + "}";
                    table.addBinding(VF_CCM_SCRIPT_PARAMETERS, expr);

                    target = "sshUsername" + "#hidden";
                    // One expression hides sshUsername, sshPassword and SSHPort whenever the
                    // protocol is not SSH, and the opposite test below hides telnetPort when it is
                    // SSH.
                    expr = "{controlProtocol} != \"" + "SSH" + "\"";
                    table.addBinding(target, expr);

                    target = "sshPassword" + "#hidden";
                    table.addBinding(target, expr);

                    target = "SSHPort" + "#hidden";
                    table.addBinding(target, expr);

                    expr = "{controlProtocol} == \"" + "SSH" + "\"";
                    target = "telnetPort" + "#hidden";
                    table.addBinding(target, expr);
                }
            }
        }

        return table;
    }

    public static TableFormat FOFT_RUN_CONFIGURATION_SCRIPT = new TableFormat(1, 1);

    static {
        FOFT_RUN_CONFIGURATION_SCRIPT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        FOFT_RUN_CONFIGURATION_SCRIPT.addField(CommonFieldFormat.error("error", Lres.get().getString("scriptExecutionError")));
        FieldFormat ff = FieldFormat.create("scriptOutput", FieldFormat.STRING_FIELD, Lres.get().getString("scriptOutput"));
        ff.setEditor("textarea");
        FOFT_RUN_CONFIGURATION_SCRIPT.addField(ff);

    }

    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        if (!(con instanceof DeviceContext)) {
            // Outside a device context the function yields null rather than an error.
            return null;
        }

        DataTable runResult = con.callFunction("runScript", caller, parameters);
        DataTable result = new DataTable(FOFT_RUN_CONFIGURATION_SCRIPT);
        // The result keeps the fixed output format whatever shape runScript returns, so only what
        // the copy places in successful, error and scriptOutput reaches the caller.
        DataTableReplication.copy(runResult, result, true);

        // An empty copy still gets a record, so successful is set to true whenever runScript
        // returns without throwing. A ContextException from runScript propagates unchanged.
        DataRecord rec = (result.getRecordCount() < 1) ? result.addRecord() : result.rec();
        rec.setValue("successful", true);

        return result;
    }

}
