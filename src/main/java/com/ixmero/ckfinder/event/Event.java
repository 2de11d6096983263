/*
 * Abstract base that ties these events to Spring's application event type and keeps the source
 * object.
 */
package com.ixmero.ckfinder.event;

import org.springframework.context.ApplicationEvent;

public abstract class Event extends ApplicationEvent {

    public Event(Object source) {
        super(source);
    }

}
