/*
 * Tests how LocationManager keeps a fix from the AMap location client, fed with simulated GPS
 * fixes on Robolectric's location service. Each test builds its own LocationManager, requests a
 * location with a counting callback, and feeds fixes until the count reaches the expected total. A
 * kept fix answers the next request at once, until five minutes of clock time have passed.
 */
package com.dranolio.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocation;
import com.dranolio.reading.manager.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** LocationManager's clock is the paused Robolectric clock (System.currentTimeMillis intercepted). */
@Config(instrumentedPackages = "com.dranolio.reading.manager")
public class LocationTest extends AppTestBase {
    /**
     * Total callback runs across all requests in a test; locateUntil stops feeding once it reaches
     * its target.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private LocationManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants location permissions and enables the GPS provider, so the simulated fixes have a
        // provider to arrive on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // The singleton of an earlier test holds that test's application; this test gets its own.
        manager = ReflectionHelpers.callConstructor(LocationManager.class);
    }

    /** The callback waits for a fix, which is kept, so the next request answers at once with it. */
    @Test
    public void fixRunsWaitingCallbackAndIsKept() throws Exception {
        // No fix yet, so the callback waits and the count stays at 0.
        manager.requestLocation(calls::incrementAndGet);
        assertEquals(0, calls.get());
        locateUntil(1);
        AMapLocation kept = manager.getLastLocation();
        assertEquals(39.9, kept.getLatitude(), 0.1);
        // While the kept fix is fresh, the second request calls back before returning, the count
        // reaches 2, and the same object stays kept.
        manager.requestLocation(calls::incrementAndGet);
        assertEquals(2, calls.get());
        assertSame(kept, manager.getLastLocation());
    }

    /** After five minutes the kept fix is stale and a request locates again. */
    @Test
    public void keptFixExpiresAfterFiveMinutes() throws Exception {
        manager.requestLocation(calls::incrementAndGet);
        locateUntil(1);
        AMapLocation kept = manager.getLastLocation();
        // Moving the paused clock on five minutes makes the kept fix stale, so the next request
        // has to wait for a new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        manager.requestLocation(calls::incrementAndGet);
        locateUntil(2);
        assertNotSame(kept, manager.getLastLocation());
    }

    /** Feeds GPS fixes until the callbacks have run {@code n} times in all. */
    private void locateUntil(int n) throws Exception {
        android.location.LocationManager system = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // AMap's worker loopers run on the paused clock, so each round moves it on 200 ms.
        for (int i = 0; i < 200 && calls.get() < n; i++) {
            // The loop runs at most 200 rounds of 200 ms clock time, 40 seconds of simulated time
            // in all, each with a 50 ms real sleep so other threads get to run.
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9);
            fix.setLongitude(116.4);
            fix.setAccuracy(5);
            // The time stamps follow the paused clocks, so each fix is current.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(system).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Exactly n: a loop that ran out of rounds leaves fewer and fails here. The kept fix must
        // also have error code 0.
        assertEquals(n, calls.get());
        assertEquals(0, manager.getLastLocation().getErrorCode());
    }
}
