/*
 * Answers a function call with the calling context's "configurations" variable, read with the same
 * caller and request controllers.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;

public class ManagementImplementation implements FunctionImplementation {

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        // The function definition and parameters are ignored, so every call returns that
        // variable's current value whatever the input.
        return con.getVariable("configurations", caller, request);
    }
}
