// Stand-in for the server's expression evaluator: one reference {...} or a literal.
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reference is env/NAME, FIELD (of the default table's first record), PATH:VARIABLE or
 * [PATH:]FUNCTION(ARG, ...), whose arguments are references, "strings", numbers or null.
 */
public class Evaluator {
    private final ContextManager contextManager;
    private final Context context;
    private final DataTable defaultTable;
    private final CallerController caller;
    private final EnvironmentResolver environmentResolver = new EnvironmentResolver();

    private String text;
    private int pos;

    public Evaluator(ContextManager contextManager, Context context, DataTable defaultTable, CallerController caller) {
        this.contextManager = contextManager;
        this.context = context;
        this.defaultTable = defaultTable;
        this.caller = caller;
    }

    public EnvironmentResolver getEnvironmentResolver() {
        return environmentResolver;
    }

    public Object evaluate(Expression expression) throws SyntaxErrorException, EvaluationException {
        text = expression.getText().trim();
        pos = 0;
        Object result = value();
        if (pos != text.length()) {
            throw syntaxError("end of expression");
        }
        return result;
    }

    public Object evaluate(Expression expression, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException {
        environmentResolver.environment = environment.getEnvironment();
        return evaluate(expression);
    }

    private Object value() throws SyntaxErrorException, EvaluationException {
        skipSpaces();
        if (pos >= text.length()) {
            throw syntaxError("a value");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Object result = reference();
            expect('}');
            return result;
        }
        if (c == '"') {
            return string();
        }
        int start = pos;
        while (pos < text.length() && ",)} ".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("null")) {
            return null;
        }
        try {
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        } catch (NumberFormatException ex) {
            pos = start;
            throw syntaxError("a reference, string, number or null");
        }
    }

    private String string() throws SyntaxErrorException {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length() && text.charAt(pos) != '"') {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            sb.append(c);
        }
        expect('"');
        return sb.toString();
    }

    private Object reference() throws SyntaxErrorException, EvaluationException {
        skipSpaces();
        if (text.startsWith("env/", pos)) {
            pos += 4;
            return environmentResolver.environment.get(name());
        }
        String first = name();
        String path = null;
        String name = first;
        if (pos < text.length() && text.charAt(pos) == ':') {
            pos++;
            path = first;
            name = name();
        }
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            List<Object> arguments = new ArrayList<>();
            skipSpaces();
            while (pos < text.length() && text.charAt(pos) != ')') {
                arguments.add(value());
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                }
            }
            expect(')');
            return callFunction(target(path), name, arguments);
        }
        skipSpaces();
        try {
            if (path != null) {
                return target(path).getVariable(name, caller);
            }
            if (defaultTable == null || defaultTable.getRecordCount() == 0) {
                throw new EvaluationException("No default table to read " + name + " from", null);
            }
            return defaultTable.rec().getValue(name);
        } catch (ContextException | IllegalArgumentException ex) {
            throw new EvaluationException(ex.getMessage(), ex);
        }
    }

    private Context target(String path) throws EvaluationException {
        Context target = path == null || path.equals(".") ? context : contextManager.get(path, caller);
        if (target == null) {
            throw new EvaluationException("Context not found: " + path, null);
        }
        return target;
    }

    /**
     * The input is the function's input format, its fields taken from the arguments in order.
     */
    private Object callFunction(Context target, String name, List<Object> arguments) throws EvaluationException {
        try {
            FunctionDefinition def = target.getFunctionDefinition(name);
            DataTable input = def == null ? null : def.createDefaultInput();
            if (input != null) {
                for (int i = 0; i < arguments.size() && i < def.getInputFormat().getFields().size(); i++) {
                    input.rec().setValue(def.getInputFormat().getFields().get(i).getName(), arguments.get(i));
                }
            }
            return target.callFunction(name, caller, new RequestController(this), input);
        } catch (Exception ex) {
            throw new EvaluationException(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
        }
    }

    private String name() throws SyntaxErrorException {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.*-".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) {
            throw syntaxError("a name");
        }
        return text.substring(start, pos);
    }

    private void expect(char c) throws SyntaxErrorException {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw syntaxError("'" + c + "'");
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    private SyntaxErrorException syntaxError(String expected) {
        return new SyntaxErrorException("Expected " + expected + " at " + pos + " in: " + text);
    }

    /**
     * Holds the environment of the evaluation in progress.
     */
    public static class EnvironmentResolver {
        private Map<String, Object> environment = new LinkedHashMap<>();

        public Map<String, Object> getEnvironment() {
            return environment;
        }
    }
}
