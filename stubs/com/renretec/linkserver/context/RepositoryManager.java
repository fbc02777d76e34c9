// Stand-in for the server's repository of resource builders.
package com.renretec.linkserver.context;

import java.util.ArrayList;
import java.util.List;

public class RepositoryManager {
    private static final RepositoryManager INSTANCE = new RepositoryManager();

    private final List<DefaultResourceBuilder> builders = new ArrayList<>();

    public static RepositoryManager get() {
        return INSTANCE;
    }

    public synchronized void add(DefaultResourceBuilder builder) {
        builders.add(builder);
    }

    public synchronized List<DefaultResourceBuilder> getBuilders() {
        return new ArrayList<>(builders);
    }
}
