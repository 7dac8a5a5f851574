// Stand-in for Google Play services analytics' HitBuilders: EventBuilder collects the event fields,
// c(label) sets the label and a() builds the hit for Tracker.a(Map).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder(String category, String action) {
            fields.put("&t", "event");
            fields.put("&ec", category);
            fields.put("&ea", action);
        }

        public EventBuilder c(String label) {
            fields.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(fields);
        }
    }
}
