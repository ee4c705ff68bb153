// Stand-in for Adobe's media heartbeat library (com.adobe.primetime.va.simple), which is not
// served: the heartbeat's settings.
package com.adobe.primetime.va.simple;

public class MediaHeartbeatConfig {
    public String trackingServer;
    public String channel;
    public String appVersion;
    public String ovp;
    public String playerName;
    public boolean ssl;
    public boolean debugLogging;
}
