package com.norretec.ut33udptest.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the stand-ins: Robolectric runs the @Resetter of a shadow only through a ShadowProvider,
 * so this one clears ShadowVendorAudioManager between tests. The shadow itself is registered in
 * robolectric.properties.
 */
public class StubsShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowVendorAudioManager.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
