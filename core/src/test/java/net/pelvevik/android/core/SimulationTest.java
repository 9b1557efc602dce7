/*
 * Checks that asking for a simulation while the SDK has not been started reports through the error
 * callback instead of connecting, and waits at most ten seconds for it.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    @Test
    public void activatingASimulationWithoutARunningSdkReportsAnError() throws InterruptedException {
        // A count of one lets the test thread block until onSimulationError runs, on whatever
        // thread delivers it.
        final CountDownLatch error = new CountDownLatch(1);

        PelveVik.activateSimulation("token", new SimulationCallback() {
            @Override
            public void onSimulationConnected() {
            }

            @Override
            public void onSimulationDisconnected() {
            }

            @Override
            public void onSimulationError(String message) {
                error.countDown();
            }
        });

        assertTrue(error.await(10, TimeUnit.SECONDS));
    }
}
