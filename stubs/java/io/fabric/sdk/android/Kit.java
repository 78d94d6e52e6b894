/*
 * Stand-in for Fabric's kit base class (crash reporting is a service that is not rebuilt here).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
