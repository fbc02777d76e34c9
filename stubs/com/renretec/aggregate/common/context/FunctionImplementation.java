// Stand-in for the server's function implementation.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

public interface FunctionImplementation {
    DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
            throws ContextException;
}
