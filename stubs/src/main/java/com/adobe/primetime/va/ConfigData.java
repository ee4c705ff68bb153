// Stand-in for Adobe's video heartbeat library (com.adobe.primetime.va), which is not served:
// the heartbeat's settings.
package com.adobe.primetime.va;

public class ConfigData {
    public final String trackingServer;
    public final String jobId;
    public final String publisher;
    public String ovp;
    public String sdk;
    public String channel;
    public boolean debugLogging;

    public ConfigData(String trackingServer, String jobId, String publisher) {
        this.trackingServer = trackingServer;
        this.jobId = jobId;
        this.publisher = publisher;
    }
}
