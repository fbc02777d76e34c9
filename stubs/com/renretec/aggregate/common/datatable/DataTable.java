// Stand-in for the server's data table: records of one table format.
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataTable implements Iterable<DataRecord>, Cloneable {
    private final TableFormat format;
    private final List<DataRecord> records = new ArrayList<>();

    /**
     * Starts with no records.
     */
    public DataTable(TableFormat format) {
        this.format = format != null ? format : new TableFormat();
    }

    /**
     * With fill set, starts with the format's minimum of records holding field defaults.
     */
    public DataTable(TableFormat format, boolean fill) {
        this(format);
        while (fill && records.size() < this.format.getMinRecords()) {
            addRecord();
        }
    }

    public TableFormat getFormat() {
        return format;
    }

    public DataRecord addRecord() {
        DataRecord rec = new DataRecord(format);
        records.add(rec);
        return rec;
    }

    /**
     * Adds a record with the values in the order of the format's fields.
     */
    public DataRecord addRecord(Object... values) {
        DataRecord rec = new DataRecord(format);
        for (int i = 0; i < values.length; i++) {
            rec.setValue(format.getFields().get(i).getName(), values[i]);
        }
        records.add(rec);
        return rec;
    }

    public DataRecord addRecord(DataRecord rec) {
        DataRecord copy = rec.copy(format);
        records.add(copy);
        return copy;
    }

    public DataRecord rec() {
        return getRecord(0);
    }

    public DataRecord getRecord(int index) {
        return records.get(index);
    }

    public int getRecordCount() {
        return records.size();
    }

    public List<DataRecord> getRecords() {
        return records;
    }

    @Override
    public Iterator<DataRecord> iterator() {
        return records.iterator();
    }

    @Override
    public DataTable clone() {
        DataTable copy = new DataTable(format);
        for (DataRecord rec : records) {
            copy.records.add(rec.copy(format));
        }
        return copy;
    }

    /**
     * One line a record, numbered from 0.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
            sb.append(i).append(": ").append(records.get(i)).append('\n');
        }
        return sb.toString();
    }
}
