package io.meldatix.dieselmobile.host;

import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
}
