// Stand-in for the server's variable definition.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class VariableDefinition {
    private final String name;
    private final TableFormat format;
    private final boolean readable;
    private final boolean writable;
    private final String description;
    private String group;
    private String writePermissions;
    private DataTable defaultValue;

    public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description) {
        this(name, format, readable, writable, description, null);
    }

    public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description, String group) {
        this.name = name;
        this.format = format;
        this.readable = readable;
        this.writable = writable;
        this.description = description;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public TableFormat getFormat() {
        return format;
    }

    public boolean isWritable() {
        return writable;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setWritePermissions(String permissions) {
        writePermissions = permissions;
    }

    public DataTable getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(DataTable defaultValue) {
        this.defaultValue = defaultValue;
    }
}
