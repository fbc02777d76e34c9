// Stand-in for the server's context: an in-memory node of the context tree with its definitions.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context {
    private final String name;
    private Context parent;
    private ContextManager contextManager;
    private final Map<String, Context> children = new LinkedHashMap<>();
    private final Map<String, VariableDefinition> variables = new LinkedHashMap<>();
    private final Map<String, DataTable> values = new LinkedHashMap<>();
    private final Map<String, FunctionDefinition> functions = new LinkedHashMap<>();
    private final Map<String, ActionDefinition> actions = new LinkedHashMap<>();
    private final Map<String, EventDefinition> events = new LinkedHashMap<>();
    private final Map<String, List<DefaultContextEventListener>> listeners = new LinkedHashMap<>();

    public Context(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return parent == null ? "" : parent.getPath().isEmpty() ? name : parent.getPath() + "." + name;
    }

    public ContextManager getContextManager() {
        return contextManager;
    }

    void setContextManager(ContextManager contextManager) {
        this.contextManager = contextManager;
    }

    public void addChild(Context child) {
        child.parent = this;
        child.contextManager = contextManager;
        children.put(child.getName(), child);
    }

    public Context getChild(String name) {
        return children.get(name);
    }

    public List<Context> getChildren() {
        return new ArrayList<>(children.values());
    }

    public void addVariableDefinition(VariableDefinition def) {
        variables.put(def.getName(), def);
    }

    public void removeVariableDefinition(String name) {
        variables.remove(name);
        values.remove(name);
    }

    public VariableDefinition getVariableDefinition(String name) {
        return variables.get(name);
    }

    public List<VariableDefinition> getVariableDefinitions() {
        return new ArrayList<>(variables.values());
    }

    public void addFunctionDefinition(FunctionDefinition def) {
        functions.put(def.getName(), def);
    }

    public void removeFunctionDefinition(String name) {
        functions.remove(name);
    }

    public FunctionDefinition getFunctionDefinition(String name) {
        return functions.get(name);
    }

    public List<FunctionDefinition> getFunctionDefinitions() {
        return new ArrayList<>(functions.values());
    }

    public void addActionDefinition(ActionDefinition def) {
        actions.put(def.getName(), def);
    }

    public void removeActionDefinition(String name) {
        actions.remove(name);
    }

    public ActionDefinition getActionDefinition(String name, CallerController caller) {
        return actions.get(name);
    }

    public List<ActionDefinition> getActionDefinitions() {
        return new ArrayList<>(actions.values());
    }

    public void addEventDefinition(EventDefinition def) {
        events.put(def.getName(), def);
    }

    public EventDefinition getEventDefinition(String name) {
        return events.get(name);
    }

    public List<EventDefinition> getEventDefinitions() {
        return new ArrayList<>(events.values());
    }

    public void addEventListener(String event, DefaultContextEventListener listener) {
        listeners.computeIfAbsent(event, key -> new ArrayList<>()).add(listener);
    }

    public void removeEventListener(String event, DefaultContextEventListener listener) {
        listeners.getOrDefault(event, new ArrayList<>()).remove(listener);
    }

    public DataTable getVariable(String name, CallerController caller) throws ContextException {
        return getVariable(name, caller, null);
    }

    /**
     * A copy of the stored value; when never set, of the definition's default, else a table with
     * the format's minimum of default records.
     */
    public DataTable getVariable(String name, CallerController caller, RequestController request) throws ContextException {
        VariableDefinition def = variableDefinition(name);
        DataTable value = values.containsKey(name) ? values.get(name) : def.getDefaultValue();
        return value != null ? value.clone() : new DataTable(def.getFormat(), true);
    }

    /**
     * Stores a copy, applies the format's bindings whose target has no '#', then fires "updated".
     */
    public void setVariable(String name, CallerController caller, DataTable value) throws ContextException {
        variableDefinition(name);
        DataTable stored = value.clone();
        values.put(name, stored);
        if (stored.getRecordCount() > 0) {
            for (String[] binding : stored.getFormat().getBindings()) {
                if (binding[0].contains("#")) {
                    continue;
                }
                try {
                    Object result = new Evaluator(contextManager, this, stored, caller).evaluate(new Expression(binding[1]));
                    if (result != null) {
                        stored.rec().setValue(binding[0], result);
                    }
                } catch (Exception ex) {
                    Log.CCM.warn("Binding of " + binding[0] + " failed: " + ex.getMessage());
                }
            }
        }
        fireEvent("updated", 0, caller, null);
    }

    public void setVariableField(String variable, String field, Object value, CallerController caller) throws ContextException {
        DataTable table = getVariable(variable, caller);
        table.rec().setValue(field, value);
        setVariable(variable, caller, table);
    }

    private VariableDefinition variableDefinition(String name) throws ContextException {
        VariableDefinition def = variables.get(name);
        if (def == null) {
            throw new ContextException("Variable not found: " + getPath() + ":" + name);
        }
        return def;
    }

    public DataTable callFunction(String name, CallerController caller) throws ContextException {
        return callFunction(name, caller, null, null);
    }

    public DataTable callFunction(String name, CallerController caller, DataTable input) throws ContextException {
        return callFunction(name, caller, null, input);
    }

    /**
     * Runs the definition's implementation with the input as given.
     */
    public DataTable callFunction(String name, CallerController caller, RequestController request, DataTable input) throws ContextException {
        FunctionDefinition def = functions.get(name);
        if (def == null || def.getImplementation() == null) {
            throw new ContextException("Function not found: " + getPath() + ":" + name);
        }
        return def.getImplementation().execute(this, def, caller, request, input);
    }

    /**
     * Records the event with the context manager and calls the listeners of that event name.
     */
    public void fireEvent(String name, int level, CallerController caller, DataTable data) {
        Event event = new Event(getPath(), name, level, data);
        if (contextManager != null) {
            contextManager.eventFired(event);
        }
        for (DefaultContextEventListener listener : new ArrayList<>(listeners.getOrDefault(name, new ArrayList<>()))) {
            try {
                listener.handle(event);
            } catch (Exception ex) {
                Log.CCM.warn("Listener of " + name + " failed", ex);
            }
        }
    }
}
