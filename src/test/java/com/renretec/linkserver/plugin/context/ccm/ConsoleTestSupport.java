/*
 * Helpers that feed console lines to Server.run with the default plugin and return everything it
 * printed. enabledDevice prefixes the lines that create device r1 and enable configuration
 * management. literalBackup builds a set command whose backup expression is a quoted literal, so a
 * backup stores that text.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.linkserver.Server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

/**
 * Runs console lines through the server stand-in with the plugin, as its main does.
 */
class ConsoleTestSupport {

    static String run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Lines are joined with newlines into one reader; the autoflushing PrintStream writes into
        // the buffer, which is returned as text in the platform default charset.
        Server.run(new String[]{Server.DEFAULT_PLUGIN}, new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true));
        return out.toString();
    }

    static final String DEVICE = "users.admin.devices.r1";
    static final String CONFIG = "plugins.com_renretec_linkserver_plugin_context_ccm";

    static String[] enabledDevice(String... more) {
        String[] lines = new String[2 + more.length];
        lines[0] = "device r1 127.0.0.1";
        lines[1] = "set " + DEVICE + " ccmConfigurationManagement ccmEnabled=true";
        System.arraycopy(more, 0, lines, 2, more.length);
        return lines;
    }

    static String literalBackup(String config) {
        // The config text is wrapped in escaped quotes inside the quoted argument, making the
        // backup expression a string literal.
        return "set " + DEVICE + " ccmConfigurationManagement \"ccmExpressionBackup=\\\"" + config + "\\\"\"";
    }
}
