/*
 * Keeps two speed estimates in km/h, a validity flag and a failure counter, saved as four
 * LocationDatabase settings. updateFromLocation is the writer: it compares each new location with
 * a reference location stored under id 3006, rewrites the locations stored under ids 3006 and 3007
 * as each case requires, and ends by saving the package even when the calculation throws.
 * fromStorage and getCurrentSpeedPackage read the saved values back. Because the constructor and
 * setters are private, instances come only from those paths.
 */
package com.kl.kitlocate.class_interface;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import unnamed.AppUtils;
import unnamed.FeatureDefaults;
import unnamed.LocationDatabase;
import unnamed.TimeUtil;

/**
 * Class that groups together 2 possible speeds calculated by KitLocate during recent received
 * locations.
 */
@KitLocateInterface
public class KLSpeedsPackage {

    /**
     * Lower speed estimate: the distance surely covered (distance minus both accuracies, floored
     * at zero) over the elapsed time, or the location's own speed when it reports one.
     */
    private float speedInKmPerHour;
    /**
     * Upper speed estimate: distance plus both accuracies over the same interval.
     */
    private float optionalSpeedInKmPerHour;
    private boolean valid;
    /**
     * Updates in a row without a found location; the first found one resets it to 0.
     */
    private int failCount;

    private KLSpeedsPackage() {
    }

    @KitLocateInterface
    public static KLSpeedsPackage getCurrentSpeedPackage(Context context) {
        return KLSpeedsPackage.fromStorage(new LocationDatabase(context));
    }

    /**
     * Values come straight from the settings without checks, so a package read before any update
     * holds whatever those settings return by default.
     */
    public static KLSpeedsPackage fromStorage(LocationDatabase db) {
        KLSpeedsPackage res = new KLSpeedsPackage();
        res.setValid(db.getBooleanSetting(KLConstants.SPEEDS_VALID));
        res.setSpeedInKmPerHour(db.getFloatSetting(KLConstants.SPEED_KMH));
        res.setOptionalSpeedInKmPerHour(db.getFloatSetting(KLConstants.OPTIONAL_SPEED_KMH));
        res.setFailCount(db.getIntSetting(KLConstants.SPEED_FAIL_COUNT));
        return res;
    }

    public void saveToStorage(LocationDatabase db) {
        db.putBoolean(KLConstants.SPEEDS_VALID, this.isValid());
        db.putFloat(KLConstants.SPEED_KMH, this.getSpeedInKmPerHour());
        db.putFloat(KLConstants.OPTIONAL_SPEED_KMH, this.getOptionalSpeedInKmPerHour());
        db.putInt(KLConstants.SPEED_FAIL_COUNT, this.getFailCount());
    }

    /**
     * Worked case for the moving branch: a distance of 100 m with accuracies of 20 m and 30 m
     * gives total 50, minimum 50 and maximum 150; with 10 s between receipts the speeds are 5 m/s
     * and 15 m/s, stored after conversion to km/h.
     */
    public static void updateFromLocation(Context context, LocationDatabase db, KLLocationValue currentLocation) {
        KLSpeedsPackage pack = new KLSpeedsPackage();
        try {
            // A missing location keeps the previously saved speeds, raises the failure count and
            // marks the speeds invalid.
            if (!KLLocationValue.isLocationFound(currentLocation)) {
                pack = KLSpeedsPackage.fromStorage(db);
                pack.setFailCount(pack.getFailCount() + 1);
                pack.setValid(false);
            } else {
                pack.setFailCount(0);
                // Read before the saves below, which may overwrite id 3006 with the current
                // location and would then compare it with itself.
                KLLocationValue olderLocation = db.getLocationById(3006L, null);
                // A positive speed reported by the location becomes both estimates, and the
                // location becomes the new reference.
                if (currentLocation.getSpeedInKilometerPerHour() > 0) {
                    db.saveLocationAt(3007L, currentLocation);
                    db.saveLocationAt(3006L, currentLocation);
                    pack.setSpeedInKmPerHour(currentLocation.getSpeedInKilometerPerHour());
                    pack.setOptionalSpeedInKmPerHour(currentLocation.getSpeedInKilometerPerHour());
                    pack.setValid(true);
                } else {
                    // With no reference yet, the current location seeds both ids, and the speeds
                    // stay invalid until a later update has something to compare.
                    if (olderLocation == null) {
                        db.saveLocationAt(3007L, currentLocation);
                        db.saveLocationAt(3006L, currentLocation);
                        pack.setSpeedInKmPerHour(0f);
                        pack.setOptionalSpeedInKmPerHour(0f);
                        pack.setValid(false);
                    } else {
                        float distance = TimeUtil.locationSeparation(context, currentLocation, olderLocation, false, false);
                        float totalAccuracy = currentLocation.getAccuracyInMeters(context, true) + olderLocation.getAccuracyInMeters(context, true);
                        // Floored at zero so a separation smaller than the combined accuracy gives
                        // no negative distance.
                        float minimum = Math.max(distance - totalAccuracy, 0f);
                        float maximum = distance + totalAccuracy;
                        if (minimum == 0f) {
                            // Distance is within the combined accuracy
                            pack.setSpeedInKmPerHour(0f);
                            db.saveLocationAt(3007L, currentLocation);
                            // Only a better fix replaces the reference, and then no upper bound is
                            // kept; otherwise the older reference stays and the upper bound is
                            // taken over the whole interval since it.
                            if (FeatureDefaults.isBetterLocation(context, olderLocation, currentLocation, 20f, 0.85f)) {
                                db.saveLocationAt(3006L, currentLocation);
                                pack.setOptionalSpeedInKmPerHour(0f);
                                pack.setValid(false);
                            } else {
                                float sec = TimeUtil.millisToSecondsFloat(currentLocation.getReceivedTimeInMilliseconds() - olderLocation.getReceivedTimeInMilliseconds());
                                // A zero or negative interval cannot give a speed, so the bound
                                // becomes Float.MAX_VALUE and is marked invalid.
                                if (sec > 0) {
                                    pack.setOptionalSpeedInKmPerHour(TimeUtil.metersPerSecondToKmh(maximum / sec));
                                    pack.setValid(true);
                                } else {
                                    pack.setOptionalSpeedInKmPerHour(Float.MAX_VALUE);
                                    pack.setValid(false);
                                }
                            }
                        } else {
                            // Movement beyond the accuracy moves both ids to the current location.
                            db.saveLocationAt(3007L, currentLocation);
                            db.saveLocationAt(3006L, currentLocation);
                            // Distance and interval are both measured from the location under id
                            // 3006, which the stationary branch may have left behind id 3007.
                            float sec = TimeUtil.millisToSecondsFloat(currentLocation.getReceivedTimeInMilliseconds() - olderLocation.getReceivedTimeInMilliseconds());
                            if (sec > 0) {
                                pack.setSpeedInKmPerHour(TimeUtil.metersPerSecondToKmh(minimum / sec));
                                pack.setOptionalSpeedInKmPerHour(TimeUtil.metersPerSecondToKmh(maximum / sec));
                                pack.setValid(true);
                            } else {
                                pack.setSpeedInKmPerHour(Float.MAX_VALUE);
                                pack.setOptionalSpeedInKmPerHour(Float.MAX_VALUE);
                                pack.setValid(false);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Whatever was set before the error is still saved below, now marked invalid; the
            // error is stored under code 372.
            pack.setValid(false);
            AppUtils.logErrorToStore(db, "372", t);
        }
        pack.saveToStorage(db);
    }

    /**
     * @return true if the speeds were calculated from valid data
     */
    public boolean isValid() {
        return valid;
    }

    private void setValid(boolean valid) {
        this.valid = valid;
    }

    @KitLocateInterface
    public float getOptionalSpeedInKmPerHour() {
        return optionalSpeedInKmPerHour;
    }

    /**
     * Converted from the stored km/h value on each call; no separate m/s field is kept.
     */
    @KitLocateInterface
    public float getOptionalSpeedInMeterPerSecond() {
        return TimeUtil.kmhToMetersPerSecond(this.getOptionalSpeedInKmPerHour());
    }

    private void setOptionalSpeedInKmPerHour(float optionalSpeedInKmPerHour) {
        this.optionalSpeedInKmPerHour = optionalSpeedInKmPerHour;
    }

    @KitLocateInterface
    public float getSpeedInKmPerHour() {
        return speedInKmPerHour;
    }

    @KitLocateInterface
    public float getSpeedInMeterPerSecond() {
        return TimeUtil.kmhToMetersPerSecond(this.getSpeedInKmPerHour());
    }

    private void setSpeedInKmPerHour(float speedInKmPerHour) {
        this.speedInKmPerHour = speedInKmPerHour;
    }

    public int getFailCount() {
        return failCount;
    }

    private void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
