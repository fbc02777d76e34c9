// Stand-in for the server's event: a fired event with its data.
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.datatable.DataTable;

public class Event {
    private final String context;
    private final String name;
    private final int level;
    private final DataTable data;

    public Event(String context, String name, int level, DataTable data) {
        this.context = context;
        this.name = name;
        this.level = level;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public DataTable getData() {
        return data;
    }

    @Override
    public String toString() {
        return context + " " + name + " level " + level + (data == null ? "" : "\n" + data);
    }
}
