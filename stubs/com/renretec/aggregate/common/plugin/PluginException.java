// Stand-in for the server's plugin exception.
package com.renretec.aggregate.common.plugin;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }
}
