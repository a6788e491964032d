// Stand-in for Fabric's kit type, the parameter type of Fabric.with; the crash-reporting service behind it
// cannot be had here.
package io.fabric.sdk.android;

public abstract class Kit {
}
