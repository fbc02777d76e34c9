// Stand-in for the server's sequential rules processor.
package com.renretec.linkserver.plugin.context.models.rules;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.Map;

public class SequentialRulesProcessor {
    private final RuleSet ruleSet;

    public SequentialRulesProcessor(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }

    /**
     * Evaluates each rule in order with one evaluator and returns the last result (initial when
     * there are none).
     */
    public Object process(Object initial, Context context, CallerController caller, DataTable defaultTable, Map<String, Object> environment)
            throws RuleException {
        Evaluator evaluator = new Evaluator(context.getContextManager(), context, defaultTable, caller);
        Object result = initial;
        try {
            for (Rule rule : ruleSet.getRules()) {
                result = evaluator.evaluate(new Expression(rule.getExpression()), new EvaluationEnvironment(environment));
            }
        } catch (Exception ex) {
            throw new RuleException(ex);
        }
        return result;
    }
}
