// Stand-in for the server's filter parameterizer.
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.context.CallerController;

public class FilterParameterizer {

    /**
     * The stand-in's filters have no per-owner parameters, so their masks stay as they are.
     */
    public static void parameterize(EventFilterContext context, CallerController caller) {
    }
}
