// Stand-in for the server's event handling exception.
package com.renretec.aggregate.common.event;

public class EventHandlingException extends Exception {
    public EventHandlingException(String message) {
        super(message);
    }
}
