// Stand-in for the server's field format: one typed field of a table format.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldFormat implements Cloneable {
    public static final char STRING_FIELD = 'S';
    public static final char INTEGER_FIELD = 'I';
    public static final char BOOLEAN_FIELD = 'B';

    private final String name;
    private final char type;
    private final String description;
    private Object defaultValue;
    private boolean nullable;
    private boolean readonly;
    private String editor;
    private boolean extendableSelectionValues;
    private Map<Object, String> selectionValues = new LinkedHashMap<>();
    private List<LimitsValidator> validators = new ArrayList<>();

    private FieldFormat(String name, char type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public static FieldFormat create(String name, char type) {
        return new FieldFormat(name, type, name);
    }

    public static FieldFormat create(String name, char type, String description) {
        return new FieldFormat(name, type, description);
    }

    public static FieldFormat create(String name, char type, String description, Object defaultValue) {
        return create(name, type, description).setDefault(defaultValue);
    }

    public static FieldFormat create(String name, char type, String description, Object defaultValue, boolean nullable) {
        return create(name, type, description, defaultValue).setNullable(nullable);
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public FieldFormat setDefault(Object value) {
        defaultValue = convert(value);
        return this;
    }

    /**
     * The value a new record holds: the set default (a table is copied), else null for a nullable
     * field or a table, data or date, "" for a string, 0 for a number, false for a boolean.
     */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue instanceof DataTable ? ((DataTable) defaultValue).clone() : defaultValue;
        }
        if (nullable) {
            return null;
        }
        switch (type) {
            case 'S':
                return "";
            case 'I':
                return 0;
            case 'L':
                return 0L;
            case 'B':
                return false;
            default:
                return null;
        }
    }

    public FieldFormat setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public void addSelectionValue(Object value, String description) {
        selectionValues.put(value, description);
    }

    public void setExtendableSelectionValues(boolean extendable) {
        extendableSelectionValues = extendable;
    }

    public void addValidator(LimitsValidator validator) {
        validators.add(validator);
    }

    /**
     * Converts a value to this field's type (text is parsed) and runs the validators.
     */
    public Object checkValue(Object value) {
        Object converted = convert(value);
        for (LimitsValidator validator : validators) {
            validator.validate(this, converted);
        }
        return converted;
    }

    private Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case 'S':
                return value instanceof Data ? new String(((Data) value).getData()) : value.toString();
            case 'I':
                return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.valueOf(value.toString().trim());
            case 'L':
                return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.valueOf(value.toString().trim());
            case 'B':
                return value instanceof Boolean ? value : (Object) Boolean.valueOf(value.toString().trim());
            case 'D':
                return value instanceof Date ? value : new Date(Long.parseLong(value.toString().trim()));
            case 'A':
                return value instanceof Data ? value : new Data(value.toString().getBytes());
            default:
                return value;
        }
    }

    @Override
    public FieldFormat clone() {
        try {
            FieldFormat copy = (FieldFormat) super.clone();
            copy.selectionValues = new LinkedHashMap<>(selectionValues);
            copy.validators = new ArrayList<>(validators);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
