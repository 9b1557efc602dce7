/*
 * Runs the host scenario as a JUnit test under Robolectric from a plain main method, prints any
 * failure messages, and exits with status 0 if the test passed and 1 if not. The test builds a
 * configuration with fixed credentials and a single IPS module and starts the SDK. It then pumps
 * the main looper in short slices until either start callback counts down the latch or the
 * deadline passes, and stops the SDK whether or not a callback came.
 */
package net.pelvevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.Callback;
import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.Credentials;
import net.pelvevik.android.core.ErrorCode;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.LocationTrackingMode;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.ips.IPSModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, with Robolectric as its Android: it starts the SDK with the IPS module in
 * foreground mode, prints what the SDK's callback tells it within the wait, and stops the SDK.
 */
public final class ExampleHost {

    /**
     * Upper bound on the wait for a start result; location updates do not end the wait.
     */
    private static final long WAIT_SECONDS = 20;

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment that
        // App needs before run executes.
        final Result result = JUnitCore.runClasses(App.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println("host: " + failure.getMessage());
        }
        // The SDK's executor threads would keep the process alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App {

        @Test
        public void run() throws InterruptedException {
            final Context context = RuntimeEnvironment.getApplication();
            // Counted down by success or failure but not by location updates, so the wait ends at
            // the first start result.
            final CountDownLatch called = new CountDownLatch(1);

            final Callback callback = new Callback() {
                @Override
                public void onStartSuccess(String deviceId) {
                    System.out.println("host: started, device id " + deviceId);
                    called.countDown();
                }

                @Override
                public void onStartFailure(ErrorCode errorCode) {
                    System.out.println("host: start failed, " + errorCode + ": " + errorCode.getMessage());
                    called.countDown();
                }

                @Override
                public void onUpdateLocation(Location location) {
                    System.out.println("host: location on surface " + location.getSurfaceId()
                            + " at " + location.getXMetres() + ", " + location.getYMetres());
                }
            };

            final Configuration configuration = new Configuration(context,
                    new Credentials("example-app-key", "example-client-id", "example-client-secret"),
                    Collections.singletonList(new IPSModule()),
                    LocationTrackingMode.FOREGROUND, callback, null, null);

            System.out.println("host: PelveVik.start");
            PelveVik.start(configuration);

            // The main thread runs its looper while it waits, as an app's would
            final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
            // Idling the main looper runs work posted to the main thread, which would otherwise
            // sit unrun while this thread waits; the 100 ms await keeps each round short, so the
            // deadline is checked often.
            while (called.getCount() > 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                called.await(100, TimeUnit.MILLISECONDS);
            }
            if (called.getCount() > 0) {
                System.out.println("host: no callback came within " + WAIT_SECONDS + " s");
            }

            System.out.println("host: PelveVik.stop");
            // Reached after success, failure or timeout alike, so the SDK is stopped in every
            // case.
            PelveVik.stop();
        }
    }
}
