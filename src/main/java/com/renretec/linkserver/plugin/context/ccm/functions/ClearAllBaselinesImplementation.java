/*
 * Clears stored baselines on every device context matched by a device path mask with a wildcard in
 * both parts. For each context the "configurations" variable is read with the server caller,
 * passed to ConfigUtils.clearBaselines and written back with the calling caller only when that
 * call returns true. The function always returns null.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.ccm.CCMContextPlugin;
import com.renretec.linkserver.plugin.context.ccm.ConfigUtils;

import java.util.List;

public class ClearAllBaselinesImplementation implements FunctionImplementation {

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String devicesMask = ContextUtils.deviceContextPath("*", "*");
        // Expansion uses the server context manager but the calling caller, so only contexts the
        // mask resolves to for that caller are visited.
        List<Context> contexts = ContextUtils.expandMaskToContexts(devicesMask, Server.getContextManager(), caller);

        for (Context context : contexts) {
            clearBaselinesConfigs(context, caller);
        }
        return null;
    }

    private void clearBaselinesConfigs(Context context, CallerController caller) {
        // A ContextException on one device is logged and skipped, so the remaining devices are
        // still processed.
        try {
            DataTable configs = context.getVariable("configurations", Server.getCallerController());
            // The table is written back only when clearBaselines returns true, so devices without
            // baselines are not rewritten.
            if (ConfigUtils.clearBaselines(configs)) {
                context.setVariable("configurations", caller, configs);
            }
        } catch (ContextException ex) {
            CCMContextPlugin.LOGGER.warn("Baselines not cleared for " + context.getPath(), ex);
        }
    }

}
