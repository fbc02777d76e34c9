// Stand-in for the server's alert event trigger.
package com.renretec.linkserver.plugin.context.alerts;

public class EventTrigger {
    private String mask;
    private String event;
    private int level;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
