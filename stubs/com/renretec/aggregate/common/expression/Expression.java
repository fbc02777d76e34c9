// Stand-in for the server's expression: its text.
package com.renretec.aggregate.common.expression;

public class Expression {
    private final String text;

    public Expression(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
