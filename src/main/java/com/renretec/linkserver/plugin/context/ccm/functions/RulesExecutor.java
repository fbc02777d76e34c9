package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.ccm.CCMContextPlugin;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleException;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.models.rules.SequentialRulesProcessor;

import java.util.Map;

/**
 * Utility class that is used to run some script created from rules.
 */
public final class RulesExecutor {

    /**
     * Script variable field that contains an identifier of the sequence that should be executed.
     */
    public static final String VF_SEQUENCE_TYPE = "sequenceType";

    /**
     * Run script from CCM script table and return its result.
     *
     * @param con context that called this script
     * @param caller caller controller
     * @param request requester controller
     * @param parameters parameters table that should be filtered with a script
     * @param environment environment table that is used for information about what sequence should be processed
     * @return sequence execution result
     * @throws ContextException it the certain rule throws this Exception then it will be spread farther
     */
    public static DataTable process(Context con, CallerController caller, RequestController request, DataTable parameters, Map<String, Object> environment) throws ContextException {

        // Any sequence type other than "restore", including a missing one, selects the backup
        // script variable.
        String sequenceType = (String) environment.get(VF_SEQUENCE_TYPE);
        String varName = "ccmBackupSequence";
        String column = CCMContextPlugin.VF_BACKUP;

        if ("restore".equals(sequenceType)) {
            varName = "ccmRestoreSequence";
            column = CCMContextPlugin.VF_RESTORE;
        }

        // The variable holds only a script name. The rules themselves are looked up by that name
        // in the global ccmConfiguration table.
        String scriptName = con.getVariable("ccmConfigurationManagement", caller).rec().getString(varName);

        // The matching record's nested table column is the chosen sequence: restore or backup.
        RuleSet ruleSet = RulesExecutor.makeRuleSet(scriptName, column, con, caller);
        SequentialRulesProcessor processor = new SequentialRulesProcessor(ruleSet);
        Object result = null;

        try {
            result = processor.process(null, con, caller, parameters, environment);
        } catch (RuleException ex) {
            throw new ContextException(ex);
        }

        // The processor's result must be a DataTable or null for this cast to hold.
        return (DataTable) result;
    }

    /**
     * Make ruleset from ccmSequence script.
     *
     * @param scriptName name of the script that is required by backup or restore sequence.
     * @param sequenceType identifier of the sequence that will be run
     * @param con context that called this script
     * @param caller caller controller
     * @return ruleset for the scriptName sequenceType
     * @throws ContextException it the certain rule throws this Exception then it will be spread farther
     */
    private static RuleSet makeRuleSet(String scriptName, String sequenceType, Context con, CallerController caller) throws ContextException {
        Context ccmConfigContext = CCMContextPlugin.getGlobalConfigContext();
        DataTable configurationTable = ccmConfigContext.getVariable("ccmConfiguration", caller);
        RuleSet ruleSet = new RuleSet();

        // Only the first record whose name equals scriptName is used. If none matches, the rule
        // set stays empty.
        for (DataRecord rec : configurationTable.getRecords()) {
            String name = rec.getString("name");

            if (!scriptName.equals(name)) {
                continue;
            }

            DataTable sequence = rec.getDataTable(sequenceType);

            // Rules are added in the order of the nested table's records.
            for (DataRecord subRec : sequence) {
                Rule rule = new Rule(subRec);
                ruleSet.addRule(rule);
            }

            break;
        }

        return ruleSet;
    }
}
