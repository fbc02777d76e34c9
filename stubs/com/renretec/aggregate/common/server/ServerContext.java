// Stand-in for the server's server-side context.
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.context.Context;

public class ServerContext extends Context {
    public ServerContext(String name) {
        super(name);
    }
}
