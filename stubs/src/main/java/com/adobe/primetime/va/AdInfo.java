// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// an ad's details.
package com.adobe.primetime.va;

public class AdInfo {
    public String id;
    public String name;
    public Double length;
    public Double playhead;
    public Long position;
    public String cpm;
}
