// Stand-in for the device plugin's base of configuration management functions.
package com.renretec.linkserver.plugin.device.ip.ccm.functions;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;

public class CCMFunctionDefinition extends FunctionDefinition {
    public CCMFunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description) {
        super(name, inputFormat, outputFormat, description);
    }
}
