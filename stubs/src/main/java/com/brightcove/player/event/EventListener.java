// Stand-in for the host player SDK's EventListener.
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
