/*
 * Checks a configuration text against compliance policies, or, as an action, the defining device's
 * last stored configuration. getPolicyViolations expands each policy mask into contexts and reads
 * each one's policyRules variable. It collects the rules whose search result differs from
 * mustMatch into a table of policy path and rule name. When that table is not empty it is also
 * sent as a policyViolation event on the administration context. execute loads the newest row,
 * fetches its data, looks up the administration context and shows either a no-violations text or
 * the table.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;

import java.util.regex.Pattern;

/**
 * Checks configurations against the compliance policies named in ccmCompliancePolicies; as an
 * action, checks the device's newest stored configuration and shows the violations.
 */
public class PolicyComplianceCheckAction extends ServerAction {
    public static final String V_POLICY_RULES = "policyRules";
    public static final String VF_POLICY = "policy";
    public static final String VF_RULE = "rule";
    public static final String VF_PATTERN = "pattern";
    public static final String VF_MUST_MATCH = "mustMatch";

    /**
     * Two string columns, policy path then rule name, in the order addRecord fills them below.
     */
    public static final TableFormat VFT_VIOLATIONS = new TableFormat();

    static {
        // Column titles come from the bundle current when the class loads; a later Lres.reinit
        // does not change them.
        VFT_VIOLATIONS.addField(FieldFormat.create(VF_POLICY, 'S', Lres.get().getString(VF_POLICY)));
        VFT_VIOLATIONS.addField(FieldFormat.create(VF_RULE, 'S', Lres.get().getString(VF_RULE)));
    }

    /**
     * Every context a policy mask expands to is a policy whose policyRules rows hold a regular
     * expression (searched with MULTILINE) and whether it must match. Each rule broken by the
     * configuration is a violation row; when there are any, policyViolation is fired on the
     * administration context.
     */
    public static DataTable getPolicyViolations(Context con, DataTable policiesTable, Data configData, CallerController caller,
            String configType, ServerContext administrationContext) throws ContextException {
        DataTable violations = new DataTable(VFT_VIOLATIONS);
        // The configuration bytes are decoded with the platform default charset.
        String config = new String(configData.getData());
        for (DataRecord policyRec : policiesTable) {
            String mask = policyRec.getString(CCMContextPlugin.VF_CCM_COMPLIANCE_POLICY);
            for (Context policy : ContextUtils.expandMaskToContexts(mask, con.getContextManager(), caller)) {
                for (DataRecord rule : policy.getVariable(V_POLICY_RULES, caller)) {
                    // MULTILINE lets ^ match at the start of each line, so ^enable secret is found
                    // on any line, and find searches anywhere rather than matching the whole text.
                    // The pattern is compiled anew for every rule and call.
                    boolean found = Pattern.compile(rule.getString(VF_PATTERN), Pattern.MULTILINE).matcher(config).find();
                    // A rule is broken when the search result differs from mustMatch: with true a
                    // missing line is a violation, with false any matching line is. E.g. 'hostname
                    // a' plus 'line vty 0 4 telnet' breaks both a required ^enable secret rule and
                    // a forbidden ^line vty.*telnet rule.
                    if (found != rule.getBoolean(VF_MUST_MATCH)) {
                        violations.addRecord(policy.getPath(), rule.getString(VF_RULE));
                    }
                }
            }
        }
        if (violations.getRecordCount() > 0) {
            // The event table uses the format the administration context declares for
            // policyViolation; its first record carries the device path, configuration type and
            // the whole violations table.
            DataTable event = new DataTable(administrationContext.getEventDefinition(CCMContextPlugin.E_POLICY_VIOLATION).getFormat(), true);
            event.rec().setValue(CCMContextPlugin.EF_CONFIGURATION_DEVICE, con.getPath());
            event.rec().setValue(CCMContextPlugin.CONFIGURATION_TYPE, configType);
            event.rec().setValue(CCMContextPlugin.EF_VIOLATIONS, violations);
            // Fired at level 0 with the server's own caller controller, not the caller passed in.
            administrationContext.fireEvent(CCMContextPlugin.E_POLICY_VIOLATION, 0, Server.getCallerController(), event);
        }
        return violations;
    }

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        Context con = getDefiningContext();
        String title = Lres.get().getString(CCMContextPlugin.A_POLICY_COMPLIANCE_CHECK);
        DataTable configs = con.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCallerController());
        // With nothing stored there is nothing to check, so only a message is shown and no event
        // fires.
        if (configs.getRecordCount() == 0) {
            getProcessor().showMessage(title, Lres.get().getString("noConfigurationStored"));
            return null;
        }
        // Rows are kept oldest first, so the last row is the newest configuration.
        DataRecord newest = configs.getRecord(configs.getRecordCount() - 1);
        Data configData = newest.getData("configuration");
        configData.fetchData(con.getContextManager(), getCallerController());
        // The administration context is looked up by name with the action's caller and cast to
        // ServerContext, which getPolicyViolations needs to fire the event.
        ServerContext administration = (ServerContext) Server.getContextManager().get("administration", getCallerController());
        DataTable violations = getPolicyViolations(con, con.getVariable(CCMContextPlugin.V_CCM_COMPLIANCE_POLICIES, getCallerController()),
                configData, getCallerController(), newest.getString(CCMContextPlugin.CONFIGURATION_TYPE), administration);
        // Violations are shown after a newline in the table's text form, one row per line.
        getProcessor().showMessage(title, violations.getRecordCount() == 0 ? Lres.get().getString("noPolicyViolations") : "\n" + violations);
        return null;
    }
}
