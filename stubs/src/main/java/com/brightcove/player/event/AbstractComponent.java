// Stand-in for the host player SDK's AbstractComponent: a plug-in that listens on the player's emitter.
package com.brightcove.player.event;

public abstract class AbstractComponent implements Component {

    protected EventEmitter eventEmitter;

    public AbstractComponent(EventEmitter eventEmitter, Class<? extends Component> componentClass) {
        this.eventEmitter = eventEmitter;
    }

    protected void addListener(String type, EventListener listener) {
        eventEmitter.on(type, listener);
    }
}
