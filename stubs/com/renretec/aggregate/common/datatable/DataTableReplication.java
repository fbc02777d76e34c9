// Stand-in for the server's table replication: copies values field by field.
package com.renretec.aggregate.common.datatable;

public class DataTableReplication {

    public static void copy(DataTable source, DataTable target) {
        copy(source, target, true);
    }

    /**
     * The target ends with as many records as the source (at least its format's minimum); each
     * field both have takes the source's value, read-only ones too. A null source leaves default
     * records.
     */
    public static void copy(DataTable source, DataTable target, boolean copyReadOnly) {
        target.getRecords().clear();
        int count = Math.max(source == null ? 0 : source.getRecordCount(), target.getFormat().getMinRecords());
        for (int i = 0; i < count; i++) {
            DataRecord rec = target.addRecord();
            if (source == null || i >= source.getRecordCount()) {
                continue;
            }
            DataRecord sourceRec = source.getRecord(i);
            for (FieldFormat field : target.getFormat().getFields()) {
                if (sourceRec.hasField(field.getName())) {
                    Object value = sourceRec.getValue(field.getName());
                    rec.setValue(field.getName(), value instanceof DataTable ? ((DataTable) value).clone() : value);
                }
            }
        }
    }
}
