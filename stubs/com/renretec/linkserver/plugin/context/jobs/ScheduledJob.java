// Stand-in for the server's scheduled job: a function called on the contexts of a mask.
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.datatable.DataTable;

public class ScheduledJob {
    private final String name;
    private final String description;
    private final String mask;
    private final String function;
    private final DataTable input;

    public ScheduledJob(String name, String description, String mask, String function, DataTable input) {
        this.name = name;
        this.description = description;
        this.mask = mask;
        this.function = function;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public String getMask() {
        return mask;
    }

    public String getFunction() {
        return function;
    }

    public DataTable getInput() {
        return input;
    }
}
