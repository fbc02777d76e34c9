// Stand-in for the server's action that edits the variables of one group.
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.ActionProcessor;

public class EditPropertiesAction extends ActionDefinition {
    private final String propertiesGroup;

    public EditPropertiesAction(String name, String description, String help, Context context, String propertiesGroup) {
        super(name, description);
        this.propertiesGroup = propertiesGroup;
    }

    /**
     * Lets the user edit each variable of the group and sets the edited ones; cancel stops.
     */
    @Override
    public void execute(Context context, CallerController caller, ActionProcessor processor) throws ContextException {
        for (VariableDefinition def : context.getVariableDefinitions()) {
            if (!propertiesGroup.equals(def.getGroup())) {
                continue;
            }
            DataTable edited = processor.editData(def.getDescription(), context.getVariable(def.getName(), caller), !def.isWritable(), false);
            if (edited == null) {
                return;
            }
            if (def.isWritable()) {
                context.setVariable(def.getName(), caller, edited);
            }
        }
    }
}
