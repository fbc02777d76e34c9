// Stand-in for the server's common resources: every text is its key.
package com.renretec.aggregate.common;

public class Cres {
    private static final Cres INSTANCE = new Cres();

    public static Cres get() {
        return INSTANCE;
    }

    public String getString(String key) {
        return key;
    }
}
