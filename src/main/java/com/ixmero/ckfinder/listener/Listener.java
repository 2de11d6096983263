/*
 * Lets the connector's listeners act as Spring application listeners, each typed by its event.
 */
package com.ixmero.ckfinder.listener;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public interface Listener<E extends ApplicationEvent> extends ApplicationListener<E> {

}
