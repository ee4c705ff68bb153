// Stand-in for Adobe's media heartbeat library (com.adobe.primetime.va.simple), which is not
// served: the values of one media item or quality-of-service reading.
package com.adobe.primetime.va.simple;

import java.util.HashMap;
import java.util.Map;

public class MediaObject {
    final Map<String, Object> values = new HashMap<>();
}
