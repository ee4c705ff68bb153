// Stand-in for the host player SDK's EventEmitter: hands each emitted event to the listeners on its type.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {

    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public void on(String type, EventListener listener) {
        listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
    }

    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event(properties);
        for (EventListener listener : listeners.getOrDefault(type, List.of())) {
            listener.processEvent(event);
        }
    }
}
