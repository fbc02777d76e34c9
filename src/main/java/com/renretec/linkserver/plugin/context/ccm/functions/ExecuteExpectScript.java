/*
 * Runs a named expect script against the device over telnet or ssh and returns the script's output
 * table in CCMContext's configuration data format. The evaluator environment's "sequenceType"
 * picks the parameter set and script list: "backup" uses ccmBackupParameters with
 * readConfigurationScripts, "restore" uses ccmRestoreParameters with writeConfigurationScripts,
 * and anything else is an error. Timeouts, ports and the line delimiter come from that parameter
 * set, the host from the device's connectionProperties "address". A DeviceException from script
 * lookup or execution is rethrown wrapped in ContextException.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.ccm.CCMHelper;
import com.renretec.linkserver.plugin.context.ccm.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceGeneric;
import com.renretec.linkserver.plugin.device.ip.ccm.ScriptTableTelnet;

import java.util.Map;

public final class ExecuteExpectScript extends FunctionDefinition implements FunctionImplementation {
    public final static String NAME = "executeExpectScript";
    public final static String VF_SCRIPT_NAME = "scriptName";
    public final static String VF_PROTOCOL = "protocol";

    public final static TableFormat FIFT = new TableFormat(1, 1);
    public final static TableFormat FOFT;

    static {
        FIFT.addField('S', VF_SCRIPT_NAME, Lres.get().getString("scriptName"));
        FIFT.addField('S', VF_PROTOCOL, Lres.get().getString("protocol"));

        FOFT = CCMContext.FOFT_CONFIGURATION_DATA;
    }

    /**
     * Sets itself as its own implementation, so the definition works without a separate
     * implementation object.
     */
    public ExecuteExpectScript() {
        super(NAME, FIFT, FOFT, Lres.get().getString("executeExpectScript"));
        setImplementation(this);
    }

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String scriptName = parameters.rec().getString(VF_SCRIPT_NAME);
        String protocol = parameters.rec().getString(VF_PROTOCOL);

        // Requires a request whose evaluator has an environment; a missing "sequenceType" reads as
        // null and reaches the error branch, giving a message that ends in "null".
        Map<String, Object> env = request.getEvaluator().getEnvironmentResolver().getEnvironment();
        DataRecord configurationManagement = con.getVariable("ccmConfigurationManagement", caller).rec();
        String sequenceType = (String) env.get("sequenceType");
        DataTable variables = null;
        String vConfigurationScripts = null;
        if ("backup".equals(sequenceType)) {
            variables = configurationManagement.getDataTable("ccmBackupParameters");
            vConfigurationScripts = "readConfigurationScripts";
        } else if ("restore".equals(sequenceType)) {
            variables = configurationManagement.getDataTable("ccmRestoreParameters");
            vConfigurationScripts = "writeConfigurationScripts";
        } else {
            throw new ContextException(Lres.get().getString("errorSequenceType") + sequenceType);
        }
        DataTable table;
        String address = con.getVariable("connectionProperties", caller).rec().getString("address");
        try {
            DataTable script = CCMHelper.getExpectScript(scriptName, vConfigurationScripts);
            Integer connectTimeout = variables.rec().getInt("connectionTimeout");
            Integer readTimeout = variables.rec().getInt("readTimeout");
            // The default is the escaped text for CR LF passed through encodeEolDelimiters, the
            // same conversion applied to a configured eolDelimiter.
            String eol = CCMDeviceGeneric.encodeEolDelimiters("\\r\\n");
            // The default is replaced only when the parameter table has an eolDelimiter field.
            if (variables.rec().hasField("eolDelimiter")) {
                eol = variables.rec().getString("eolDelimiter");
                eol = CCMDeviceGeneric.encodeEolDelimiters(eol);
            }
            // The protocol is lower-cased first, so "Telnet" or "SSH" also match.
            switch (protocol.toLowerCase()) {
                case "telnet":
                    Integer telnetPort = variables.rec().getInt("telnetPort");
                    ScriptTableTelnet scriptTableTelnet = new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout, request, eol);
                    table = scriptTableTelnet.execute(address, script, variables, FOFT);
                    break;
                // Same steps as telnet, except the port comes from the "sshPort" parameter.
                case "ssh":
                    Integer sshPort = variables.rec().getInt("sshPort");
                    ScriptTableTelnet scriptTableSSH = new ScriptTableTelnet(sshPort, connectTimeout, readTimeout, request, eol);
                    table = scriptTableSSH.execute(address, script, variables, FOFT);
                    break;
                // Any other protocol name fails with the unknownControlProtocol message followed
                // by the given protocol.
                default:
                    throw new ContextException(Lres.get().getString("unknownControlProtocol") + protocol);
            }
        } catch (DeviceException ex) {
            throw new ContextException(ex);
        }
        return table;
    }

}
