// Stand-in for the server's administration context.
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.server.ServerContext;

public class AdministrationContext extends ServerContext {
    public AdministrationContext() {
        super("administration");
    }
}
