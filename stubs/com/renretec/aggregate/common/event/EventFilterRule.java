// Stand-in for the server's event filter rule: which events of which contexts a filter shows.
package com.renretec.aggregate.common.event;

public class EventFilterRule {
    private final String description;
    private final String mask;
    private final String event;
    private int level;

    public EventFilterRule(String description, String mask, String event) {
        this.description = description;
        this.mask = mask;
        this.event = event;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return mask + ":" + event + " from level " + level;
    }
}
