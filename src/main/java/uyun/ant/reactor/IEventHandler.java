/*
 * Callback that turns one request event into the result object sent in the reply.
 */
package uyun.ant.reactor;

import uyun.ant.event.Event;

public interface IEventHandler {
    Object handle(Event req);
}
