// Stand-in for the server's context exception.
package com.renretec.aggregate.common.context;

public class ContextException extends Exception {
    public ContextException(String message) {
        super(message);
    }

    /**
     * Keeps the cause's message as its own.
     */
    public ContextException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    public ContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
