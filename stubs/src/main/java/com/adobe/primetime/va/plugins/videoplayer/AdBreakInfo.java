// Stand-in for the video player plug-in of Adobe's heartbeat library, which is not served. Only the
// deprecated CustomPlayerDelegate uses it, so it holds the same fields as the heartbeat's AdBreakInfo.
package com.adobe.primetime.va.plugins.videoplayer;

public class AdBreakInfo extends com.adobe.primetime.va.AdBreakInfo {
}
