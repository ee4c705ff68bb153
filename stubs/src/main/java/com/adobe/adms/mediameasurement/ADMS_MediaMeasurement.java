// Stand-in for Adobe AppMeasurement's ADMS_MediaMeasurement, which is not served: each call is
// handed on to com.adobe.mobile.Media, which tracks the media session.
package com.adobe.adms.mediameasurement;

import com.adobe.mobile.Media;

public class ADMS_MediaMeasurement {

    private static final ADMS_MediaMeasurement INSTANCE = new ADMS_MediaMeasurement();

    public static ADMS_MediaMeasurement sharedInstance() {
        return INSTANCE;
    }

    public void open(String name, double length, String playerName) {
        Media.open(Media.settingsWith(name, length, playerName, null), null);
    }

    public void play(String name, double offset) {
        Media.play(name, offset);
    }

    public void stop(String name, double offset) {
        Media.stop(name, offset);
    }

    public void close(String name) {
        Media.close(name);
    }
}
