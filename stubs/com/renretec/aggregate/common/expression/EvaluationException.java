// Stand-in for the server's evaluation exception.
package com.renretec.aggregate.common.expression;

public class EvaluationException extends Exception {
    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
