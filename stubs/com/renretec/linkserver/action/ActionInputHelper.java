// Stand-in for the server's helper that makes an action's input.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

public class ActionInputHelper {

    /**
     * The input format of the function on the first context of the mask that has it, with its
     * default record; null when none has it.
     */
    public static DataTable getActionInput(String mask, String function, boolean interactive, Object request, CallerController caller) {
        for (Context context : ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), caller)) {
            FunctionDefinition def = context.getFunctionDefinition(function);
            if (def != null && def.getInputFormat() != null) {
                return def.createDefaultInput();
            }
        }
        return null;
    }
}
