package io.meldatix.dieselmobile.utils.fresco;

/**
 * Lets a component receive an id and a PerfListener for reporting.
 */
public interface  Instrumented {
    void initInstrumentation(String id, PerfListener listener);
}
