// Stand-in for the server's link server resources: every text is its key.
package com.renretec.linkserver;

public class Lsres {
    private static final Lsres INSTANCE = new Lsres();

    public static Lsres get() {
        return INSTANCE;
    }

    public String getString(String key) {
        return key;
    }
}
