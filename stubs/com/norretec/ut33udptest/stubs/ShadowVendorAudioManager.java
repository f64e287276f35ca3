package com.norretec.ut33udptest.stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's vendor audio-parameter interface behind
 * AudioManager.getParameters("id=other") and AudioManager.setParameters(...).
 * It keeps every key=value pair it is given, device-wide, and answers them back.
 */
@Implements(AudioManager.class)
public class ShadowVendorAudioManager extends ShadowAudioManager {
    private static final Map<String, String> parameters = new LinkedHashMap<>();

    @Implementation
    protected void setParameters(String keyValuePairs) {
        synchronized (parameters) {
            for (String pair : keyValuePairs.split(";")) {
                int equals = pair.indexOf('=');
                // The id pair names the group; it is not kept.
                if (equals > 0 && !pair.substring(0, equals).equals("id"))
                    parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
    }

    @Implementation
    protected String getParameters(String keys) {
        StringBuilder reply = new StringBuilder();
        synchronized (parameters) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (reply.length() > 0)
                    reply.append(';');
                reply.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return reply.toString();
    }

    @Resetter
    public static void reset() {
        synchronized (parameters) {
            parameters.clear();
        }
    }
}
