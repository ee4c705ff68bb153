// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// the quality of service.
package com.adobe.primetime.va;

public class QoSInfo {
    public Long bitrate;
    public Double fps;
    public Long droppedFrames;
}
