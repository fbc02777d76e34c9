// Stand-in for the server's function definition: name, input and output formats, implementation.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FunctionDefinition {
    private final String name;
    private final TableFormat inputFormat;
    private final TableFormat outputFormat;
    private final String description;
    private FunctionImplementation implementation;

    public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat) {
        this(name, inputFormat, outputFormat, name);
    }

    public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description) {
        this.name = name;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public TableFormat getInputFormat() {
        return inputFormat;
    }

    public TableFormat getOutputFormat() {
        return outputFormat;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The input format with its default record (at least one), or null when there is no input.
     */
    public DataTable createDefaultInput() {
        if (inputFormat == null) {
            return null;
        }
        DataTable input = new DataTable(inputFormat, true);
        if (input.getRecordCount() == 0) {
            input.addRecord();
        }
        return input;
    }

    public FunctionImplementation getImplementation() {
        return implementation;
    }

    public void setImplementation(FunctionImplementation implementation) {
        this.implementation = implementation;
    }
}
