// Stand-in for the server's context manager: holds the context tree and the fired events.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;

import java.util.ArrayList;
import java.util.List;

public class ContextManager {
    private final Context root;
    private final List<Event> events = new ArrayList<>();

    public ContextManager(Context root) {
        this.root = root;
        root.setContextManager(this);
    }

    public Context getRoot() {
        return root;
    }

    /**
     * The context at the dotted path, or null.
     */
    public Context get(String path, CallerController caller) {
        Context context = root;
        if (path == null || path.isEmpty()) {
            return context;
        }
        for (String name : path.split("\\.")) {
            context = context == null ? null : context.getChild(name);
        }
        return context;
    }

    synchronized void eventFired(Event event) {
        events.add(event);
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
