/*
 * Stand-in for the Crashlytics kit (crash reporting is a service that is not rebuilt here):
 * it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
