// Stand-in for the server: builds the context tree, loads the plugins and reads console commands.
package com.renretec.linkserver;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ActionProcessor;
import com.renretec.linkserver.context.AdministrationContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceGeneric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Server {
    public static final String DEFAULT_PLUGIN = "com.renretec.linkserver.plugin.context.ccm.CCMContextPlugin";
    public static final String DEVICE_PLUGIN_ID = "com.renretec.linkserver.plugin.device.ip";
    public static final String[] SCRIPT_VARIABLES = {"readConfigurationScripts", "writeConfigurationScripts", "ccmConfigurationScripts"};

    private static final CallerController CALLER = new CallerController("admin");
    private static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1, FieldFormat.create("address", 'S'));

    private static ContextManager contextManager;
    private static PrintStream output = System.out;
    private static final List<AbstractContextPlugin> plugins = new ArrayList<>();

    public static CallerController getCallerController() {
        return CALLER;
    }

    public static ContextManager getContextManager() {
        return contextManager;
    }

    public static PrintStream getOutput() {
        return output;
    }

    public static void main(String[] args) throws Exception {
        run(args.length > 0 ? args : new String[]{DEFAULT_PLUGIN}, new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    /**
     * Starts the server with the named plugin classes, then runs the commands read from in.
     */
    public static void run(String[] pluginClasses, BufferedReader in, PrintStream out) throws Exception {
        output = out;
        contextManager = new ContextManager(new ServerContext(""));
        plugins.clear();
        contextManager.getRoot().addChild(new AdministrationContext());
        createContext(ContextUtils.createName("users", "admin", "devices"));
        Context deviceIp = createContext(ContextUtils.pluginGlobalConfigContextPath(DEVICE_PLUGIN_ID));
        for (String name : SCRIPT_VARIABLES) {
            VariableDefinition def = new VariableDefinition(name, CCMDeviceGeneric.VFT_SCRIPTS, true, true, name);
            def.setDefaultValue(CCMDeviceGeneric.getDefaultScripts(name));
            deviceIp.addVariableDefinition(def);
        }
        for (String className : pluginClasses) {
            plugins.add((AbstractContextPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        for (AbstractContextPlugin plugin : plugins) {
            plugin.globalInit(contextManager.getRoot());
            plugin.install(contextManager);
        }
        install(contextManager.getRoot());
        ActionProcessor processor = new ActionProcessor(in, out);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            List<String> words = split(line);
            if (words.isEmpty()) {
                continue;
            }
            if (words.get(0).equals("quit")) {
                return;
            }
            try {
                execute(words, processor);
            } catch (Exception ex) {
                out.println("error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
        }
    }

    private static void install(Context context) throws Exception {
        if (context instanceof ServerContext) {
            for (AbstractContextPlugin plugin : plugins) {
                plugin.install((ServerContext) context);
            }
        }
        for (Context child : context.getChildren()) {
            install(child);
        }
    }

    /**
     * The context at the path, made (as plain contexts) where missing.
     */
    public static Context createContext(String path) {
        Context context = contextManager.getRoot();
        for (String name : path.split("\\.")) {
            if (context.getChild(name) == null) {
                context.addChild(new ServerContext(name));
            }
            context = context.getChild(name);
        }
        return context;
    }

    private static void execute(List<String> words, ActionProcessor processor) throws Exception {
        String command = words.get(0);
        Context context = words.size() > 1 ? contextManager.get(words.get(1), CALLER) : contextManager.getRoot();
        if (context == null && !command.equals("context") && !command.equals("device") && !command.equals("build")) {
            throw new IllegalArgumentException("Context not found: " + words.get(1));
        }
        List<String> rest = words.subList(Math.min(3, words.size()), words.size());
        switch (command) {
            case "device":
                DeviceContext device = new DeviceContext(words.get(1), new CCMDeviceGeneric(contextManager.get(ContextUtils.pluginGlobalConfigContextPath(DEVICE_PLUGIN_ID), CALLER)));
                contextManager.get(ContextUtils.createName("users", "admin", "devices"), CALLER).addChild(device);
                device.addVariableDefinition(new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, "connectionProperties"));
                device.setVariableField("connectionProperties", "address", words.get(2), CALLER);
                device.getDriver().setupDeviceContext(device);
                install(device);
                output.println(device.getPath());
                break;
            case "list":
                output.println(context.getPath());
                output.println("children: " + names(context.getChildren(), Context::getName));
                output.println("variables: " + names(context.getVariableDefinitions(), VariableDefinition::getName));
                output.println("functions: " + names(context.getFunctionDefinitions(), FunctionDefinition::getName));
                output.println("actions: " + names(context.getActionDefinitions(), ActionDefinition::getName));
                output.println("events: " + names(context.getEventDefinitions(), EventDefinition::getName));
                break;
            case "get":
                output.print(context.getVariable(words.get(2), CALLER));
                break;
            case "set":
            case "add":
                DataTable value = context.getVariable(words.get(2), CALLER);
                assign(command.equals("add") || value.getRecordCount() == 0 ? value.addRecord() : value.rec(), rest, false);
                context.setVariable(words.get(2), CALLER, value);
                output.print(context.getVariable(words.get(2), CALLER));
                break;
            case "context":
                Context created = createContext(words.get(1));
                install(created);
                output.println(created.getPath());
                break;
            case "define":
                TableFormat format = new TableFormat();
                for (String field : rest) {
                    format.addField(FieldFormat.create(field.substring(0, field.indexOf(':')), field.charAt(field.indexOf(':') + 1)));
                }
                context.addVariableDefinition(new VariableDefinition(words.get(2), format, true, true, words.get(2)));
                output.println("defined " + words.get(2));
                break;
            case "call":
                FunctionDefinition def = context.getFunctionDefinition(words.get(2));
                DataTable input = def == null ? null : def.createDefaultInput();
                if (input != null) {
                    assign(input.rec(), rest, false);
                }
                DataTable result = context.callFunction(words.get(2), CALLER, new RequestController(new Evaluator(contextManager, context, input, CALLER)), input);
                output.print(result == null ? "done\n" : result.toString());
                break;
            case "action":
                ActionDefinition action = context.getActionDefinition(words.get(2), CALLER);
                if (action == null) {
                    throw new IllegalArgumentException("Action not found: " + words.get(2));
                }
                action.execute(context, CALLER, processor);
                output.println("action " + words.get(2) + " ended");
                break;
            case "events":
                for (Event event : contextManager.getEvents()) {
                    output.println(event);
                }
                break;
            case "repository":
                for (DefaultResourceBuilder builder : RepositoryManager.get().getBuilders()) {
                    output.println(builder);
                }
                break;
            case "build":
                for (DefaultResourceBuilder builder : RepositoryManager.get().getBuilders()) {
                    if (builder.getName().equals(words.get(1))) {
                        builder.build(CALLER.getUsername());
                        output.println("built " + words.get(1));
                        return;
                    }
                }
                throw new IllegalArgumentException("Resource not found: " + words.get(1));
            case "deinstall":
                for (AbstractContextPlugin plugin : plugins) {
                    plugin.deinstall((ServerContext) context);
                }
                output.println("deinstalled " + context.getPath());
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    private static <T> String names(List<T> list, java.util.function.Function<T, String> name) {
        List<String> names = new ArrayList<>();
        for (T item : list) {
            names.add(name.apply(item));
        }
        return String.join(", ", names);
    }

    /**
     * Sets FIELD=VALUE (or TABLEFIELD.FIELD=VALUE, a field of a nested table's first record) on
     * the record; values are typed by their field. A dialog refuses read-only fields.
     */
    public static void assign(DataRecord rec, List<String> assignments, boolean dialog) {
        for (String assignment : assignments) {
            int equals = assignment.indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("Expected FIELD=VALUE: " + assignment);
            }
            String field = assignment.substring(0, equals);
            String value = assignment.substring(equals + 1);
            int dot = field.indexOf('.');
            DataRecord target = rec;
            if (dot > 0) {
                DataTable nested = rec.getDataTable(field.substring(0, dot));
                if (nested == null) {
                    throw new IllegalArgumentException("No table in " + field.substring(0, dot));
                }
                target = nested.getRecordCount() == 0 ? nested.addRecord() : nested.rec();
                field = field.substring(dot + 1);
            }
            if (dialog && target.getFormat(field) != null && target.getFormat(field).isReadonly()) {
                throw new IllegalArgumentException("Read-only field: " + field);
            }
            target.setValue(field, value);
        }
    }

    /**
     * Splits a line at spaces; "..." quotes a part with spaces, where \" and \\ stand for " and \.
     */
    public static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
                continue;
            }
            word = word == null ? new StringBuilder() : word;
            if (c == '"') {
                quoted = !quoted;
            } else if (quoted && c == '\\' && i + 1 < line.length() && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\\')) {
                word.append(line.charAt(++i));
            } else {
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
