// Stand-in for the server's table format: fields, record limits and bindings.
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.List;

public class TableFormat {
    private final List<FieldFormat> fields = new ArrayList<>();
    private final List<String[]> bindings = new ArrayList<>();
    private int minRecords;
    private int maxRecords = Integer.MAX_VALUE;

    public TableFormat() {
    }

    public TableFormat(int minRecords, int maxRecords) {
        this.minRecords = minRecords;
        this.maxRecords = maxRecords;
    }

    public TableFormat(int minRecords, int maxRecords, FieldFormat field) {
        this(minRecords, maxRecords);
        addField(field);
    }

    public TableFormat addField(FieldFormat field) {
        fields.add(field);
        return this;
    }

    public TableFormat addField(char type, String name, String description) {
        return addField(FieldFormat.create(name, type, description));
    }

    public void addFields(List<FieldFormat> list) {
        for (FieldFormat field : list) {
            addField(field.clone());
        }
    }

    public List<FieldFormat> getFields() {
        return fields;
    }

    public FieldFormat getField(String name) {
        for (FieldFormat field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    public int getMinRecords() {
        return minRecords;
    }

    public void setMinRecords(int minRecords) {
        this.minRecords = minRecords;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    /**
     * A binding sets the target field (or, with "#", a property of it) to the expression's value.
     */
    public void addBinding(String target, String expression) {
        bindings.add(new String[]{target, expression});
    }

    public List<String[]> getBindings() {
        return bindings;
    }
}
