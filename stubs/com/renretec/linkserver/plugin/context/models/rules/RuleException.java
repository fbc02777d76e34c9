// Stand-in for the server's rule exception.
package com.renretec.linkserver.plugin.context.models.rules;

public class RuleException extends Exception {
    public RuleException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
