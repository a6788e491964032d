package io.meldatix.dieselmobile;

import org.junit.Test;

import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.views.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ServerTest {

    /** J1, J2: the app registers its version at start, and the splash hands over to the main screen. */
    @Test
    public void startRegistersVersionAndOpensMainScreen() {
        Host host = new Host().start();
        assertTrue(logged("POST /api/v1/version_info"));
        assertTrue(logged("GET /api/v1/banner-zones/"));
        assertEquals(MainActivity.class, host.activity().getClass());
    }
}
