// Stand-in for the server's alert manager: alerts under users.USER.alerts.
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.Server;

public class AlertManager {
    private static final AlertManager INSTANCE = new AlertManager();

    public static AlertManager get() {
        return INSTANCE;
    }

    public AlertContext create(String username, Alert alert) {
        AlertContext context = new AlertContext(alert);
        Server.createContext(ContextUtils.alertsContextPath(username)).addChild(context);
        return context;
    }

    /**
     * Listens on the contexts the trigger's mask matches and prints "alert NAME: EVENT" when the
     * event comes at the trigger's level.
     */
    public void addEventTrigger(AlertContext alertContext, EventTrigger trigger) {
        for (Context context : ContextUtils.expandMaskToContexts(trigger.getMask(), Server.getContextManager(), Server.getCallerController())) {
            context.addEventListener(trigger.getEvent(), new DefaultContextEventListener(Server.getCallerController()) {
                @Override
                public void handle(Event event) {
                    if (event.getLevel() == trigger.getLevel()) {
                        Server.getOutput().println("alert " + alertContext.getAlert().getName() + ": " + event.getName());
                    }
                }
            });
        }
    }
}
