// Stand-in for the server's data record: values kept by field name.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataRecord {
    private final TableFormat format;
    private final Map<String, Object> values = new LinkedHashMap<>();

    DataRecord(TableFormat format) {
        this.format = format;
        for (FieldFormat field : format.getFields()) {
            values.put(field.getName(), field.getDefaultValue());
        }
    }

    public boolean hasField(String name) {
        return format.hasField(name);
    }

    public FieldFormat getFormat(String name) {
        return format.getField(name);
    }

    /**
     * Refuses a field the format does not have; converts the value to the field's type and runs
     * the field's validators before storing it.
     */
    public DataRecord setValue(String name, Object value) {
        FieldFormat field = format.getField(name);
        if (field == null) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        values.put(name, field.checkValue(value));
        return this;
    }

    public Object getValue(String name) {
        if (!format.hasField(name)) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return values.get(name);
    }

    public String getString(String name) {
        return (String) getValue(name);
    }

    public String getString(int index) {
        return getString(format.getFields().get(index).getName());
    }

    public Integer getInt(String name) {
        return (Integer) getValue(name);
    }

    public Boolean getBoolean(String name) {
        return (Boolean) getValue(name);
    }

    public Date getDate(String name) {
        return (Date) getValue(name);
    }

    public Data getData(String name) {
        return (Data) getValue(name);
    }

    public DataTable getDataTable(String name) {
        return (DataTable) getValue(name);
    }

    DataRecord copy(TableFormat target) {
        DataRecord copy = new DataRecord(target);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            copy.values.put(entry.getKey(), value instanceof DataTable ? ((DataTable) value).clone() : value);
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            String text = value instanceof DataTable ? "[" + value.toString().trim().replace("\n", "; ") + "]" : String.valueOf(value);
            sb.append(sb.length() == 0 ? "" : ", ").append(entry.getKey()).append('=').append(text);
        }
        return sb.toString();
    }
}
