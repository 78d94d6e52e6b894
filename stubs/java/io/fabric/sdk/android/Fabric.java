/*
 * Stand-in for Fabric's crash reporting start-up (a service that is not rebuilt here): it starts
 * nothing, and nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Builds a new object on every call, where the real one keeps a single instance.
        return new Fabric();
    }
}
