// Stand-in for the server's event filter manager: filters under users.USER.filters.
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.linkserver.Server;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventFilterManager {
    private static final EventFilterManager INSTANCE = new EventFilterManager();

    public static EventFilterManager get() {
        return INSTANCE;
    }

    public EventFilterContext create(String username, EventFilter filter) {
        EventFilterContext context = new EventFilterContext(filter);
        Server.createContext(ContextUtils.eventFiltersContextPath(username)).addChild(context);
        return context;
    }

    public void addRule(EventFilterContext context, EventFilterRule rule) {
        context.rules.add(rule);
    }

    public void setPrimaryVisibleFields(EventFilterContext context, PrimaryVisibleFields fields) {
        context.primaryVisibleFields = fields;
    }

    public void setAdditionalVisibleFields(EventFilterContext context, Map<String, Boolean> fields) {
        context.additionalVisibleFields = new LinkedHashMap<>(fields);
    }
}
