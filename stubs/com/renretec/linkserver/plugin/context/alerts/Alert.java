// Stand-in for the server's alert.
package com.renretec.linkserver.plugin.context.alerts;

public class Alert {
    private final String name;
    private final String description;

    public Alert(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }
}
