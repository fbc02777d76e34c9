// Stand-in for the server's syntax error exception.
package com.renretec.aggregate.common.util;

public class SyntaxErrorException extends Exception {
    public SyntaxErrorException(String message) {
        super(message);
    }
}
