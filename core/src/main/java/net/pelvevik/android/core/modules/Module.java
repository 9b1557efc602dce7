/*
 * Contract for a pluggable module: it is started with an Android Context and the Core it reports
 * to, then driven through navigation, heartbeat, flush, configuration and stop calls.
 */
package net.pelvevik.android.core.modules;

import android.content.Context;

import net.pelvevik.android.core.internal.Core;
import net.pelvevik.android.core.internal.SDKConfiguration;

public interface Module {
    String getName();
    String start(Context context, Core core);
    void startNavigation();
    void stopNavigation();
    void heartbeat();
    void flushData();
    void transferConfig(SDKConfiguration sdkConfiguration, boolean foreground);
    void stop();
    MonitoringInfo getMonitoringInfo();
}
