// Stand-in for the server's event filter context: the filter's rules and visible fields.
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.server.ServerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventFilterContext extends ServerContext {
    final List<EventFilterRule> rules = new ArrayList<>();
    PrimaryVisibleFields primaryVisibleFields = new PrimaryVisibleFields();
    Map<String, Boolean> additionalVisibleFields = new LinkedHashMap<>();

    public EventFilterContext(EventFilter filter) {
        super(filter.getName());
    }

    @Override
    public String toString() {
        return getPath() + " rules " + rules + " fields " + additionalVisibleFields.keySet();
    }
}
