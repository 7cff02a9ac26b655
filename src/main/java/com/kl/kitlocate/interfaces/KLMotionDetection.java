package com.kl.kitlocate.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;

import unnamed.DrivingDetectionFeature;
import unnamed.LocationDatabase;
import unnamed.ParkingDetectionFeature;

/**
 * Interface to Driving or Parking detection.<br>
 * Both these features are turned on or off by interface.<br>
 * Developer may register driving and parking detection using the KLMotionDetection interface:<br><br>
 * {@code private void registerDrivingDetection() {<br>
 * KLMotionDetection.registerDrivingDetection(this);<br>
 * }<br><br>
 * and<br><br>
 * private void registerWalkingDetection() {<br>
 * KLMotionDetection.registerParkingDetection(this);<br>
 * }}<br><br>
 * The work of registering and unregistering is done on a background thread.
 */
@KitLocateInterface
public class KLMotionDetection {


    /**
     * The possible states of the individual motion features.<br>
     * The SUSPECT states are still undecided, while ACTIVE and NOT_ACTIVE are final states.
     *
     * {@link MotionState#SUSPECT_ACTIVE}
     * {@link MotionState#ACTIVE}
     * {@link MotionState#SUSPECT_NOT_ACTIVE}
     * {@link MotionState#NOT_ACTIVE}
     */
    public enum MotionState {
        /**
         * The motion is suspected to be active, but this is not yet decided.
         */
        SUSPECT_ACTIVE(false),

        /**
         * The motion is suspected to have stopped, but this is not yet decided.
         */
        SUSPECT_NOT_ACTIVE(false),

        /**
         * The motion is active.
         */
        ACTIVE(true),

        /**
         * The motion is not active.
         */
        NOT_ACTIVE(true);

        /**
         * Only SUSPECT_ACTIVE and SUSPECT_NOT_ACTIVE are built with false; ACTIVE and NOT_ACTIVE
         * are built with true, and nothing changes the value afterwards.
         */
        private boolean finalState = false;

        private MotionState(boolean final_state) {
            finalState = final_state;
        }

        /**
         * Returns if the ACTIVE or NOT_ACTIVE state has been reached as opposed to the SUSPECT states which are still undecided.
         * @return true for a final state
         */
        public boolean isFinalState() {
            return finalState;
        }
    }

    /**
     * The motions available in the KitLocate feature detection.
     */
    public enum MotionFeature {
        /**
         * Indicates the Walking motion feature.
         */
        WALKING,
        /**
         * Indicates the Driving motion feature.
         */
        DRIVING
    };

    /**
     * Turns on the driving detection feature.
     */
    @KitLocateInterface
    public static void registerDrivingDetection(final Context context) {
        // Each call starts its own thread and returns at once. A register followed quickly by an
        // unregister runs on two threads with no ordering between them, so the later call can be
        // applied first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DrivingDetectionFeature.getInstance().applyFromContext(context, true);
            }
        }).start();
    }

    /**
     * Turns off the driving detection feature.
     */
    @KitLocateInterface
    public static void unregisterDrivingDetection(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean argument is true here, just as in registerDrivingDetection; the only
                // difference is applyFromStore with a LocationDatabase instead of
                // applyFromContext.
                DrivingDetectionFeature.getInstance().applyFromStore(new LocationDatabase(context), true);
            }
        }).start();
    }

    /**
     * Turns on the parking detection feature.
     */
    @KitLocateInterface
    public static void registerParkingDetection(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParkingDetectionFeature.getInstance().applyFromContext(context, true);
            }
        }).start();
    }

    /**
     * Turns off the parking detection feature.
     */
    @KitLocateInterface
    public static void unregisterParkingDetection(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as unregisterDrivingDetection: the store-based apply method, with
                // the same true argument as the register call.
                ParkingDetectionFeature.getInstance().applyFromStore(new LocationDatabase(context), true);
            }
        }).start();
    }

}
