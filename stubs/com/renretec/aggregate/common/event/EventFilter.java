// Stand-in for the server's event filter: a named filter.
package com.renretec.aggregate.common.event;

public class EventFilter {
    private final String name;
    private final String description;

    public EventFilter(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }
}
