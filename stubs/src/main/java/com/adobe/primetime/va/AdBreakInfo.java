// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// an ad break's details.
package com.adobe.primetime.va;

public class AdBreakInfo {
    public String playerName;
    public String name;
    public Long position;
}
