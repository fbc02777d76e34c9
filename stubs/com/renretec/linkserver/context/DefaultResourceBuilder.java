// Stand-in for the server's repository resource builder.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;

public abstract class DefaultResourceBuilder {
    private final String contextMask;
    private final String name;
    private final String type;
    private final String category;
    private final String description;

    public DefaultResourceBuilder(int version, String contextMask, String name, String type, String category, String description, boolean enabled) {
        this.contextMask = contextMask;
        this.name = name;
        this.type = type;
        this.category = category;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public abstract void build(String username) throws ContextException;

    @Override
    public String toString() {
        return name + " (" + type + ", " + category + ", " + contextMask + "): " + description;
    }
}
