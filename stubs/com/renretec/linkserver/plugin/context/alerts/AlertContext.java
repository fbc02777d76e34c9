// Stand-in for the server's alert context, with its notifications variable.
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;

public class AlertContext extends ServerContext {
    private static final TableFormat VFT_NOTIFICATIONS = new TableFormat(1, 1, FieldFormat.create("notifyOwner", 'B', "notifyOwner", true));

    private final Alert alert;

    public AlertContext(Alert alert) {
        super(alert.getName());
        this.alert = alert;
        addVariableDefinition(new VariableDefinition("notifications", VFT_NOTIFICATIONS, true, true, "notifications"));
    }

    public Alert getAlert() {
        return alert;
    }
}
