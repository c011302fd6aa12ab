package uyun.ant.service;

import uyun.ant.event.Event;

/**
 * Interface of event listeners that businesses should implement to do sth. with the caught events.
 */
public interface IEventListener {

    /**
     * Called once for each caught event.
     */
    void handleEvent(Event event);

}
