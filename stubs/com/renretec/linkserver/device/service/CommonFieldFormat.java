// Stand-in for the server's common field formats.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.datatable.FieldFormat;

public class CommonFieldFormat {
    public static final FieldFormat FF_SUCCESSFUL = FieldFormat.create("successful", 'B', "successful", false);

    public static FieldFormat error(String name, String description) {
        return FieldFormat.create(name, 'S', description, null, true);
    }
}
