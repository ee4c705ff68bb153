// Stand-in for the host player SDK's Emits: the events a component emits.
package com.brightcove.player.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Emits {
    String[] events();
}
