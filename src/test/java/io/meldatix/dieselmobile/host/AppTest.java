package io.meldatix.dieselmobile.host;

import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.meldatix.dieselmobile.utils.DataStorage;

/**
 * Base of the start command's host and of the tests. A device gives the app a folder of native libraries, which
 * SoLoader (started by Fresco in DieselApplication) reads; Robolectric gives none, so SoLoader gets its no-op
 * sources before the app starts. Retrofit hands its callbacks to the main thread only on a VM that names itself
 * Dalvik, as a device's does; under Robolectric the host gives that name, or callbacks would touch views from
 * OkHttp's threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @BeforeClass
    public static void nativeLibraries() {
        SoLoader.setInTestMode();
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Each test is a fresh start of the app, but Robolectric keeps static fields from test to test: DataStorage,
     * the app's process-wide store (login, profile), is dropped so that the next test's app makes it anew.
     */
    @After
    public void freshDataStorage() {
        DataStorage.shared = null;
    }
}
