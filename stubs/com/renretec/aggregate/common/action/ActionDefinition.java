// Stand-in for the server's action definition: an action a user runs on a context.
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ActionProcessor;

public abstract class ActionDefinition {
    private final String name;
    private final String description;
    private String group;
    private String permissions;

    protected ActionDefinition(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Runs the action on the context, talking to the user through the processor.
     */
    public abstract void execute(Context context, CallerController caller, ActionProcessor processor) throws ContextException;
}
