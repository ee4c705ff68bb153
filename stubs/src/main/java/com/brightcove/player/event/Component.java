// Stand-in for the host player SDK's Component: marks a plug-in of the player.
package com.brightcove.player.event;

public interface Component {
}
