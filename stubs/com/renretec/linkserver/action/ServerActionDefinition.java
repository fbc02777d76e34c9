// Stand-in for the server's definition of an action written as a class.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;

public class ServerActionDefinition extends ActionDefinition {
    private final Class<? extends ServerAction> actionClass;

    public ServerActionDefinition(String name, String description, Class<? extends ServerAction> actionClass) {
        super(name, description);
        this.actionClass = actionClass;
    }

    /**
     * Creates the action class and runs its execute.
     */
    @Override
    public void execute(Context context, CallerController caller, ActionProcessor processor) throws ContextException {
        ServerAction action;
        try {
            action = actionClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new ContextException(ex);
        }
        action.init(context, caller, processor);
        action.execute(new ServerActionInput());
    }
}
