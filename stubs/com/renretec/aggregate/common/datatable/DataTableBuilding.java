// Stand-in for the server's table building: a table format described by a table.
package com.renretec.aggregate.common.datatable;

public class DataTableBuilding {
    public static final TableFormat TABLE_FORMAT = new TableFormat();

    static {
        TABLE_FORMAT.addField(FieldFormat.create("name", 'S'));
        TABLE_FORMAT.addField(FieldFormat.create("type", 'S'));
        TABLE_FORMAT.addField(FieldFormat.create("description", 'S'));
        TABLE_FORMAT.addField(FieldFormat.create("defaultValue", 'S', "defaultValue", null, true));
    }

    /**
     * A one-record format with a field for each row of the table (rows of TABLE_FORMAT).
     */
    public static TableFormat createTableFormat(DataTable table) {
        TableFormat format = new TableFormat(1, 1);
        if (table != null) {
            for (DataRecord rec : table) {
                String description = rec.getString("description");
                FieldFormat field = FieldFormat.create(rec.getString("name"), rec.getString("type").charAt(0),
                        description == null || description.isEmpty() ? rec.getString("name") : description);
                format.addField(field.setDefault(rec.getString("defaultValue")));
            }
        }
        return format;
    }
}
