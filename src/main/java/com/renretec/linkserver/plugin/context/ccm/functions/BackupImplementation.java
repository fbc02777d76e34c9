/*
 * Runs the backup through a configurable expression: the "ccmExpressionBackup" text from the
 * device's ccmConfigurationManagement variable is evaluated with the call's parameters and caller.
 * A String result is passed to a new ReadConfiguration, which is then executed with the same
 * arguments; any other result is returned directly as the function's table.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

public final class BackupImplementation implements FunctionImplementation {
    public static final String DEFAULT_CONFIGURATION_TYPE = "default";

    /**
     * These are the same format objects as ReadConfiguration's, so changing either side changes
     * both.
     */
    public static TableFormat FIFT = ReadConfiguration.FIFT;
    public static TableFormat FOFT = ReadConfiguration.FOFT;

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
        DataTable parameters)
        throws ContextException {
        Log.CCM.debug("Starting Backup Implementation execute()");

        Evaluator eval = new Evaluator(con.getContextManager(), con, parameters, caller);
        DataTable settings = con.getVariable("ccmConfigurationManagement", caller);
        String evalStr = settings.rec().getString("ccmExpressionBackup");

        try {
            Object result = eval.evaluate(new Expression(evalStr));
            // A non-String result is cast to DataTable, so the expression must yield a String, a
            // DataTable or null, which is returned as is.
            if (result instanceof String) {
                ReadConfiguration rc = new ReadConfiguration((String) result);
                return rc.execute(con, def, caller, request, parameters);
            } else {
                return (DataTable) result;
            }
        } catch (SyntaxErrorException | EvaluationException e) {
            Log.CCM.error(e.getMessage(), e);
            throw new ContextException(e.getMessage(), e);
        }
    }
}
