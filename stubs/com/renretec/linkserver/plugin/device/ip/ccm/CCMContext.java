// Stand-in for the device plugin's configuration management formats.
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class CCMContext {
    public static final TableFormat FOFT_CONFIGURATION_DATA = new TableFormat(1, 1, FieldFormat.create("configuration", 'S', "configuration"));
}
