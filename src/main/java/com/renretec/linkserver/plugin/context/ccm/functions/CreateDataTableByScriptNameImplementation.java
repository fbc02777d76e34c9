/*
 * Builds a table in the parameter format that a named script defines, filled from a given
 * parameters table. It finds the record in the global "ccmConfiguration" variable whose "name"
 * equals scriptName, turns the table stored in that record's formatFieldName field into a
 * TableFormat, and copies the supplied parameters into a new table of that format. Returns null
 * when no record matches.
 */
package com.renretec.linkserver.plugin.context.ccm.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ccm.CCMContextPlugin;

public final class CreateDataTableByScriptNameImplementation implements FunctionImplementation {

    public final static String VF_DATA_TABLE_FORMAT = "format";
    public final static String VF_SCRIPT_NAME = "scriptName";
    public final static String VF_FORMAT_FIELD_NAME = "formatFieldName";
    public final static String VF_FORMAT_PARAMETERS = "parameters";
    public final static String VF_RESULT = "result";

    /**
     * Input: the script name, the name of the field holding the format description, and the
     * parameters table to carry over.
     */
    public final static TableFormat FIF = new TableFormat(1, 1);
    public final static TableFormat FOF;

    static {
        FIF.addField(FieldFormat.create(VF_SCRIPT_NAME, 'S'));
        FIF.addField(FieldFormat.create(VF_FORMAT_FIELD_NAME, 'S'));
        FIF.addField(FieldFormat.create(VF_FORMAT_PARAMETERS, 'T'));

        FOF = null;
    }

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
            DataTable parameters)
            throws ContextException {

        String scriptName = parameters.rec().getString(VF_SCRIPT_NAME);
        String formatFieldName = parameters.rec().getString(VF_FORMAT_FIELD_NAME);
        DataTable oldParameters = parameters.rec().getDataTable(VF_FORMAT_PARAMETERS);

        Context ccmConfigContext = CCMContextPlugin.getGlobalConfigContext();
        DataTable ccmConfiguration = ccmConfigContext.getVariable("ccmConfiguration", caller);

        // The first record with a matching name wins; later records with the same name are never
        // looked at.
        for (DataRecord rec : ccmConfiguration.getRecords()) {
            String name = rec.getString("name");
            // A record whose name is null does not match, since equals is called on scriptName.
            if (!scriptName.equals(name)) {
                continue;
            }
            DataTable formatDataTable = rec.getDataTable(formatFieldName);
            // The field holds a table describing a format; createTableFormat converts it into the
            // TableFormat for the result.
            TableFormat tf = DataTableBuilding.createTableFormat(formatDataTable);
            DataTable result = new DataTable(tf);
            // Copies the old parameter values into the new table, so the result has the script's
            // current format with the caller's values.
            DataTableReplication.copy(oldParameters, result);
            return result;
        }
        return null;
    }
}
