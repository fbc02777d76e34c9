// Stand-in for the server's base of context plugins.
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.server.ServerContext;

public abstract class AbstractContextPlugin {
    private final String description;

    public AbstractContextPlugin(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void globalInit(Context rootContext) throws PluginException {
    }

    public void install(ContextManager cm) throws ContextException, PluginException {
    }

    public void install(ServerContext context) throws ContextException, PluginException {
    }

    public void deinstall(ServerContext context) throws ContextException, PluginException {
    }

    /**
     * Creates plugins.PACKAGE (dots as underscores) under the root, with the given variables.
     */
    protected Context createGlobalConfigContext(Context rootContext, boolean readOnly, VariableDefinition[] definitions) {
        Context plugins = rootContext.getChild("plugins");
        if (plugins == null) {
            plugins = new ServerContext("plugins");
            rootContext.addChild(plugins);
        }
        String path = ContextUtils.pluginGlobalConfigContextPath(getClass().getPackage().getName());
        Context config = new ServerContext(path.substring(path.indexOf('.') + 1));
        plugins.addChild(config);
        for (VariableDefinition definition : definitions) {
            config.addVariableDefinition(definition);
        }
        return config;
    }
}
