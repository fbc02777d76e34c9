// Stand-in for the server's rule: one expression of a rule sequence.
package com.renretec.linkserver.plugin.context.models.rules;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class Rule {
    public static final TableFormat FORMAT = new TableFormat();

    static {
        FORMAT.addField(FieldFormat.create("expression", 'S'));
    }

    private final String expression;

    public Rule(DataRecord rec) {
        expression = rec.getString("expression");
    }

    public String getExpression() {
        return expression;
    }
}
