// Stand-in for the server's context event listener.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

public abstract class DefaultContextEventListener {
    private final CallerController caller;

    public DefaultContextEventListener(CallerController caller) {
        this.caller = caller;
    }

    public abstract void handle(Event event) throws EventHandlingException;
}
