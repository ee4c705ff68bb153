// Stand-in for the video player plug-in of Adobe's heartbeat library, which is not served. Only the
// deprecated CustomPlayerDelegate uses it, so it holds the same fields as the heartbeat's QoSInfo.
package com.adobe.primetime.va.plugins.videoplayer;

public class QoSInfo extends com.adobe.primetime.va.QoSInfo {
}
