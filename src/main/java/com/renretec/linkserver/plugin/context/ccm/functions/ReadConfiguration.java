/*
 * Supplies the configuration table for a read. It is either a fixed string given at construction
 * or the output of the CCM rule sequence that RulesExecutor runs on the backup parameters and
 * environment.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;

import java.util.Map;

public class ReadConfiguration extends AbstractReadConfiguration {

    /**
     * Null selects the rule-driven path, and any other value is returned as the configuration.
     */
    private String configuration = null;

    public ReadConfiguration() {
        setImplementation(this);
    }

    public ReadConfiguration(String configuration) {
        // Chaining to the no-argument constructor keeps the self-registration as implementation
        // for this variant too.
        this();
        this.configuration = configuration;
    }

    @Override
    public DataTable getResultConfiguration(Context con, CallerController caller, RequestController request, DataTable backupParameters, Map<String, Object> environment) throws ContextException {
        if (configuration == null) {
            return RulesExecutor.process(con, caller, request, backupParameters, environment);
        } else {
            DataTable result = new DataTable(CCMContext.FOFT_CONFIGURATION_DATA);
            result.addRecord().setValue("configuration", configuration);
            return result;
        }
    }

}
