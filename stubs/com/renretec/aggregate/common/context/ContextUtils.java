// Stand-in for the server's context path utilities.
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.List;

public class ContextUtils {

    public static String pluginGlobalConfigContextPath(String pluginId) {
        return "plugins." + pluginId.replace('.', '_');
    }

    public static String deviceContextPath(String user, String device) {
        return createName("users", user, "devices", device);
    }

    public static String alertsContextPath(String user) {
        return createName("users", user, "alerts");
    }

    public static String eventFiltersContextPath(String user) {
        return createName("users", user, "filters");
    }

    public static String jobsContextPath(String user) {
        return createName("users", user, "jobs");
    }

    public static String createName(String... parts) {
        return String.join(".", parts);
    }

    public static String createGroup(String... parts) {
        return String.join("|", parts);
    }

    /**
     * The contexts the mask names; "*" matches any one path element.
     */
    public static List<Context> expandMaskToContexts(String mask, ContextManager cm, CallerController caller) {
        List<Context> found = new ArrayList<>();
        found.add(cm.getRoot());
        for (String element : mask.split("\\.")) {
            List<Context> next = new ArrayList<>();
            for (Context context : found) {
                if ("*".equals(element)) {
                    next.addAll(context.getChildren());
                } else if (context.getChild(element) != null) {
                    next.add(context.getChild(element));
                }
            }
            found = next;
        }
        return found;
    }
}
