/*
 * Single-argument callback, generic over the type T of the passed object.
 */
package io.meldatix.dieselmobile.interfaces;

public interface SimpleTempCallback<T> {
    void onCall(T tempObject);
}
