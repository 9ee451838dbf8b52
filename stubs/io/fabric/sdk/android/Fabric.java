/*
 * Stand-in for Fabric, the crash reporting host, which no registry serves. It is not rebuilt:
 * Fabric.with(Context, kits...) only lets the app run on; nothing is reported.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
