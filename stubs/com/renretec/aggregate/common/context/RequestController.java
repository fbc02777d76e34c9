// Stand-in for the server's request controller: carries the evaluator that made a call.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.expression.Evaluator;

public class RequestController {
    private final Evaluator evaluator;

    public RequestController(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }
}
