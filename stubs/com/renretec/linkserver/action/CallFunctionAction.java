// Stand-in for the server's action that calls a function of its context.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class CallFunctionAction extends ActionDefinition {
    private final String function;
    private boolean showParamsDialog;
    private boolean showResult;
    private boolean showResultInDockableFrame;
    private boolean needConfirmation;
    private String confirmationMessage;

    public CallFunctionAction(String name, String description, Context context, String function) {
        super(name, description);
        this.function = function;
    }

    public void setShowParamsDialog(boolean showParamsDialog) {
        this.showParamsDialog = showParamsDialog;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    public void setShowResultInDockableFrame(boolean showResultInDockableFrame) {
        this.showResultInDockableFrame = showResultInDockableFrame;
    }

    public void setNeedConfirmation(boolean needConfirmation) {
        this.needConfirmation = needConfirmation;
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    /**
     * Asks for confirmation and for the input when set to, calls the function and shows the result.
     */
    @Override
    public void execute(Context context, CallerController caller, ActionProcessor processor) throws ContextException {
        if (needConfirmation && processor.editData(confirmationMessage, new DataTable(new TableFormat()), true, false) == null) {
            return;
        }
        FunctionDefinition def = context.getFunctionDefinition(function);
        DataTable input = def == null ? null : def.createDefaultInput();
        if (showParamsDialog && input != null) {
            input = processor.editData(getDescription(), input, false, false);
            if (input == null) {
                return;
            }
        }
        DataTable result = context.callFunction(function, caller, input);
        if (showResult) {
            processor.showMessage(getDescription(), result == null ? "done" : "\n" + result);
        }
    }
}
