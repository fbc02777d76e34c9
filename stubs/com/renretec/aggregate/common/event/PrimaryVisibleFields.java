// Stand-in for the server's choice of standard event columns a filter shows.
package com.renretec.aggregate.common.event;

public class PrimaryVisibleFields {
    private boolean context = true;
    private boolean event = true;
    private boolean data = true;
    private boolean level = true;
    private boolean acknowledgements = true;

    public void setContext(boolean context) {
        this.context = context;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public void setLevel(boolean level) {
        this.level = level;
    }

    public void setAcknowledgements(boolean acknowledgements) {
        this.acknowledgements = acknowledgements;
    }
}
