// Stand-in for the server's base of actions written as classes.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;

public abstract class ServerAction {
    private Context definingContext;
    private CallerController callerController;
    private ActionProcessor processor;

    void init(Context definingContext, CallerController callerController, ActionProcessor processor) {
        this.definingContext = definingContext;
        this.callerController = callerController;
        this.processor = processor;
    }

    protected abstract ActionResult execute(ServerActionInput parameters) throws ContextException;

    public Context getDefiningContext() {
        return definingContext;
    }

    public CallerController getCallerController() {
        return callerController;
    }

    public ActionProcessor getProcessor() {
        return processor;
    }
}
