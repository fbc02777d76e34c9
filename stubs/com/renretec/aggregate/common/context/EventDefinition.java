// Stand-in for the server's event definition.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;

public class EventDefinition {
    private final String name;
    private final TableFormat format;
    private final String description;
    private final String group;
    private int level;

    public EventDefinition(String name, TableFormat format, String description, String group) {
        this.name = name;
        this.format = format;
        this.description = description;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public TableFormat getFormat() {
        return format;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
