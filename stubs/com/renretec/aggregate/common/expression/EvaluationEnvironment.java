// Stand-in for the server's evaluation environment: the values an expression reads as env/NAME.
package com.renretec.aggregate.common.expression;

import java.util.Map;

public class EvaluationEnvironment {
    private final Map<String, Object> environment;

    public EvaluationEnvironment(Map<String, Object> environment) {
        this.environment = environment;
    }

    public Map<String, Object> getEnvironment() {
        return environment;
    }
}
