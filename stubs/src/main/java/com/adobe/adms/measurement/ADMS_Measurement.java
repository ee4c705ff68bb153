// Stand-in for Adobe AppMeasurement's ADMS_Measurement, which is not served: it hands the context
// and the report suite and tracking server on to the served com.adobe.mobile library.
package com.adobe.adms.measurement;

import android.content.Context;

import com.adobe.mobile.Config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class ADMS_Measurement {

    private static ADMS_Measurement instance;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        Config.setContext(context);
        if (instance == null) {
            instance = new ADMS_Measurement();
        }
        return instance;
    }

    public void configureMeasurement(String reportSuiteId, String trackingServer) {
        try {
            JSONObject analytics = new JSONObject()
                    .put("rsids", reportSuiteId)
                    .put("server", trackingServer)
                    .put("ssl", false);
            String config = new JSONObject().put("analytics", analytics).toString();
            Config.overrideConfigStream(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
