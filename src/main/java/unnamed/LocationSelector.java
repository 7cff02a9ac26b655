/*
 * Picks one location from the buffered fixes for a request and decides whether it is accepted.
 * selectLocation sorts the fixes newest first and sorts each into one of four classes: known if it
 * matches an archived fix, otherwise new, and allowed or not allowed by how many provider kinds
 * lie near it. pickBetter and considerCandidate keep one best fix per class, and pickBest falls
 * back to fixes that were rejected against the reference. The first non-empty class in the order
 * allowed-new, not-allowed-new, allowed-known, not-allowed-known wins and sets the error flags,
 * which the request type then turns into keeping or dropping the fix and accepting it.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationSelector {

    private static String TAG = LocationSelector.class.getSimpleName() + ": ";

    /**
     * Gives "0" for a location that is not found. Otherwise it gives accuracy and distance to the
     * reference joined by a comma, so accuracy 25 with no found reference gives "25.0,null".
     */
    private String describeAccuracy(Context context, KLLocationValue reference, KLLocationValue location) {
        String description = "0";
        if (KLLocationValue.isLocationFound(location)) {
            String distance = "null";
            float accuracy = location.getAccuracyInMeters(context, false);
            if (KLLocationValue.isLocationFound(reference)) {
                distance = String.valueOf(TimeUtil.locationSeparation(context, reference, location, true, true));
            }
            description = accuracy + "," + distance;
        }
        return description;
    }

    /**
     * Logs only when STAT_ITERATION_FAILURE is on and specificError or providerError is set; error alone is never
     * logged.
     */
    private void logFailure(Context context, LocationDatabase db, KLLocationValue selected, KLLocationValue allowedNew, KLLocationValue notAllowedNew, KLLocationValue allowedKnown, KLLocationValue notAllowedKnown,
                            boolean error, boolean specificError, boolean providerError, String state) {
        if (db.getGlbBoolean(KLConstants.STAT_ITERATION_FAILURE) && (specificError || providerError)) {
            // The flags concatenate, so an error with a provider error gives "(ERR)(PRO)". Each of
            // the four candidates is described relative to the selected fix.
            String flags = (error ? "(ERR)" : "") + (specificError ? "(SPE)" : "") + (providerError ? "(PRO)" : "");
            String[] message = new String[]{state, flags, describeAccuracy(context, selected, allowedNew), describeAccuracy(context, selected, notAllowedNew),
                    describeAccuracy(context, selected, allowedKnown), describeAccuracy(context, selected, notAllowedKnown)};
            db.logStatisticArgs("ALERT_ITERATION_FAILURE", message, KLConstants.STAT_ITERATION_FAILURE);
        }
    }

    /**
     * Used for candidates that are not allowed. With a found reference, the more accurate of the
     * candidate and the reference is passed first to locationOverlap, and the result must exceed
     * minDistance. A candidate that fails goes to the rejected list for the pickBest fallback.
     * Without a found reference, every candidate goes straight to pickBetter.
     */
    private KLLocationValue considerCandidate(Context context, KLLocationValue best, KLLocationValue candidate, KLLocationValue reference, float minDistance, float maxDistance,
                                              ArrayList<KLLocationValue> rejected) {
        if (KLLocationValue.isLocationFound(reference)) {
            if (candidate.getAccuracyInMeters(context, true) > reference.getAccuracyInMeters(context, true)) {
                if (TimeUtil.locationOverlap(context, reference, candidate) > minDistance) {
                    best = pickBetter(context, best, candidate, maxDistance);
                } else rejected.add(candidate);
            } else {
                if (TimeUtil.locationOverlap(context, candidate, reference) > minDistance) {
                    best = pickBetter(context, best, candidate, maxDistance);
                } else rejected.add(candidate);
            }
        } else best = pickBetter(context, best, candidate, maxDistance);
        return best;
    }

    /**
     * The first candidate always wins. A later one replaces it only if it is strictly more
     * accurate and lies within maxDistance of the current best: a 20 m fix 300 m away from a 50 m
     * best, with maxDistance 200, leaves the best unchanged. Because candidates arrive newest
     * first, a tie keeps the newer fix.
     */
    private KLLocationValue pickBetter(Context context, KLLocationValue best, KLLocationValue candidate, float maxDistance) {
        if (best == null) {
            best = candidate;
        } else {
            if (candidate.getAccuracyInMeters(context, false) < best.getAccuracyInMeters(context, false)) {
                if (TimeUtil.locationSeparation(context, best, candidate, true, true) <= maxDistance) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Returns null for an empty list, or when any two candidates are further apart than
     * maxDistance. When checkReference is set and the reference is found, candidates too far from
     * the reference are skipped.
     */
    private KLLocationValue pickBest(Context context, ArrayList<KLLocationValue> candidates, KLLocationValue reference, float maxDistance, boolean checkReference, float wifiAccuracyMargin) {
        KLLocationValue best = null;
        if (candidates.size() > 0) {
            for (int i = 0; i < candidates.size(); i++) {
                KLLocationValue candidate = candidates.get(i);
                // All candidates have to lie close to each other, otherwise none is used
                for (int j = 0; j < candidates.size(); j++) {
                    KLLocationValue other = candidates.get(j);
                    if (j != i) {
                        if (TimeUtil.locationSeparation(context, candidate, other, true, true) > maxDistance) {
                            return null;
                        }
                    }
                }
                boolean accepted = true;
                if (checkReference && KLLocationValue.isLocationFound(reference)) {
                    if (TimeUtil.locationSeparation(context, candidate, reference, true, true) > maxDistance) {
                        accepted = false;
                    }
                }
                if (accepted) {
                    if (best == null) best = candidate;
                    else {
                        // A non-wifi fix always replaces a wifi best, and a wifi fix never
                        // replaces a non-wifi best. Between two wifi fixes, the candidate wins if
                        // it is more accurate by more than the margin, or otherwise if it is
                        // newer.
                        if (best.isProviderWifi()) {
                            if (!candidate.isProviderWifi()) best = candidate;
                            else {
                                if (best.getAccuracyInMeters(context, false) > wifiAccuracyMargin + candidate.getAccuracyInMeters(context, false)) {
                                    best = candidate;
                                } else if (candidate.getReceivedTime().after(best.getReceivedTime())) {
                                    best = candidate;
                                }
                            }
                        } else {
                            if (!candidate.isProviderWifi()) {
                                // With a margin of 10, a best of 40 m is replaced by a 25 m
                                // candidate, because 40 > 35, but not by a 35 m one.
                                if (best.getAccuracyInMeters(context, false) > wifiAccuracyMargin + candidate.getAccuracyInMeters(context, false))
                                    best = candidate;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * With no recent locations, only the value is set, to null; setAccepted is not called, so the
     * result keeps its default.
     */
    public LocationResult selectLocation(Context context, LocationDatabase db, KLLocationValue reference, ArrayList<KLLocationValue> recentLocations, ArrayList<KLLocationValue> archivedLocations, RequestType request) {
        LocationResult result = new LocationResult();
        KLLocationValue selected = null;
        if (recentLocations.size() <= 0) {
            if (request == RequestType.LOCATION_INTERVAL) {
                db.logStatistic("ALERT_ITERATION_FAILURE", "NO LOCATIONS", KLConstants.STAT_ITERATION_FAILURE);
            }
        } else {
            // When the distance check is off, minProviders stays 1 and the provider counts stay 0,
            // so every found candidate is allowed and providerCount ends as 0.
            boolean distanceCheck = db.getGlbBoolean(KLConstants.SELECTION_DISTANCE_CHECK);
            int minProviders = 1;
            if (distanceCheck) {
                minProviders = db.getGlbInt(KLConstants.SELECTION_MIN_PROVIDERS);
            }
            // Newest locations first
            Collections.sort(recentLocations, new Comparator<KLLocationValue>() {
                public int compareReceived(KLLocationValue lhs, KLLocationValue rhs) {
                    return -1 * lhs.getReceivedTime().compareTo(rhs.getReceivedTime());
                }

                @Override
                public int compare(KLLocationValue lhs, KLLocationValue rhs) {
                    return (compareReceived(lhs, rhs));
                }
            });

            ArrayList<KLLocationValue> rejectedNew = new ArrayList<KLLocationValue>();
            ArrayList<KLLocationValue> rejectedKnown = new ArrayList<KLLocationValue>();
            KLLocationValue allowedNew = null;
            KLLocationValue notAllowedNew = null;
            KLLocationValue allowedKnown = null;
            KLLocationValue notAllowedKnown = null;
            boolean checkReference = db.getGlbBoolean(KLConstants.SELECTION_CHECK_REFERENCE);
            int wifiCount = 0;
            int gpsCount = 0;
            int otherCount = 0;
            boolean known = true;
            float proximity = db.getGlbFloat(KLConstants.SELECTION_PROXIMITY);
            float clusterDistance = db.getGlbFloat(KLConstants.SELECTION_CLUSTER_DISTANCE);
            float referenceDistance = db.getGlbFloat(KLConstants.SELECTION_REFERENCE_DISTANCE);
            float wifiAccuracyMargin = db.getGlbFloat(KLConstants.SELECTION_WIFI_ACCURACY_MARGIN);
            for (KLLocationValue candidate : recentLocations) {
                if (KLLocationValue.isLocationFound(candidate)) {
                    int wifiNear = 0;
                    int gpsNear = 0;
                    int otherNear = 0;
                    // Once a location is not in the archive, all older ones count as new too
                    if (known) {
                        known = false;
                        for (KLLocationValue archived : archivedLocations) {
                            if (KLLocationValue.isLocationFound(archived) && candidate.isSameLocationAs(archived)) {
                                known = true;
                                break;
                            }
                        }
                    }
                    boolean allowed = true;
                    if (distanceCheck) {
                        // The loop also visits the candidate itself, so its own provider counts
                        // whenever proximity is above 0. Example: with minProviders 2, a GPS fix
                        // with one wifi fix nearby has 2 provider kinds and is allowed. The totals
                        // accumulate over all candidates, but later only whether each is above 0
                        // matters.
                        for (KLLocationValue other : recentLocations) {
                            if (TimeUtil.locationSeparation(context, candidate, other, true, true) < proximity) {
                                if (other.isProviderGPS()) {
                                    gpsCount++;
                                    gpsNear++;
                                } else if (other.isProviderWifi()) {
                                    wifiCount++;
                                    wifiNear++;
                                } else {
                                    otherCount++;
                                    otherNear++;
                                }
                            }
                        }
                        // A minProviders of 1 or less never marks a candidate as not allowed.
                        if (minProviders > 1) {
                            int providers = 0;
                            if (wifiNear > 0) providers++;
                            if (gpsNear > 0) providers++;
                            if (otherNear > 0) providers++;

                            if (providers < minProviders) {
                                allowed = false;
                            }
                        }
                    }

                    if (known) {
                        if (allowed) {
                            allowedKnown = pickBetter(context, allowedKnown, candidate, proximity);
                        } else {
                            notAllowedKnown = considerCandidate(context, notAllowedKnown, candidate, reference, referenceDistance, proximity, rejectedKnown);
                        }
                    } else {
                        if (allowed) {
                            allowedNew = pickBetter(context, allowedNew, candidate, proximity);
                        } else {
                            notAllowedNew = considerCandidate(context, notAllowedNew, candidate, reference, referenceDistance, proximity, rejectedNew);
                        }
                    }
                }
            }

            // The rejected-new fallback runs only when no new candidate won. The rejected-known
            // fallback runs only when all four classes are empty, so a new fix found by the first
            // fallback blocks it.
            if (allowedNew == null && notAllowedNew == null) {
                notAllowedNew = pickBest(context, rejectedNew, reference, clusterDistance, checkReference, wifiAccuracyMargin);
            }
            if (allowedNew == null && notAllowedNew == null && allowedKnown == null && notAllowedKnown == null) {
                notAllowedKnown = pickBest(context, rejectedKnown, reference, clusterDistance, checkReference, wifiAccuracyMargin);
            }

            // Counts the provider kinds seen near any candidate, from 0 to 3.
            int providerCount = 0;
            if (wifiCount > 0) providerCount++;
            if (gpsCount > 0) providerCount++;
            if (otherCount > 0) providerCount++;

            boolean error = false;
            boolean specificError = false;
            boolean providerError = false;
            // An allowed-new fix sets no flag. Any other fix sets error. A not-allowed fix also
            // sets providerError when minProviders <= providerCount. A not-allowed-new fix sets
            // specificError when an allowed-known fix also existed. Example: with minProviders 2
            // and providerCount 2, a lone not-allowed-new fix gets error and providerError.
            selected = allowedNew;
            if (selected == null) {
                selected = notAllowedNew;
                if (selected == null) {
                    selected = allowedKnown;
                    if (selected == null) {
                        selected = notAllowedKnown;
                        if (selected != null) {
                            providerError = minProviders <= providerCount;
                        }
                    } else {
                        providerError = false;
                    }
                } else {
                    providerError = minProviders <= providerCount;
                    if (allowedKnown != null) {
                        specificError = true;
                    }
                }
                if (selected != null) {
                    error = true;
                }
            } else {
                providerError = false;
            }

            // With a null request, accepted stays false and the selection is returned unchanged.
            boolean accepted = false;
            if (request != null) {
                switch (request) {
                    // Never accepted, and an error result is kept only when ACCELEROMETER_ALLOW_ERROR is on.
                    case ACCELEROMETER:
                        accepted = false;
                        if (error && !db.getGlbBoolean(KLConstants.ACCELEROMETER_ALLOW_ERROR)) {
                            selected = null;
                        }
                        break;
                    case LOCATION_QUICK:
                        // The checks run in order, and the first one that fails drops the
                        // selection without logging. Only an accepted fix reaches logFailure,
                        // which writes only when a specific or provider error is set.
                        if (selected != null) {
                            if (error && !db.getGlbBoolean(KLConstants.QUICK_ALLOW_ERROR)) {
                                selected = null;
                                break;
                            }
                            if (specificError && !db.getGlbBoolean(KLConstants.QUICK_ALLOW_SPECIFIC_ERROR)) {
                                selected = null;
                                break;
                            }
                            if (providerError && !db.getGlbBoolean(KLConstants.QUICK_ALLOW_PROVIDER_ERROR)) {
                                selected = null;
                                break;
                            }
                            accepted = true;
                            logFailure(context, db, selected, allowedNew, notAllowedNew, allowedKnown, notAllowedKnown,
                                    error, specificError, providerError, "Quick");
                        }
                        break;
                    // The selection is logged through logFailure before it may be dropped. The
                    // state names which check decided, or "Using" when the fix is accepted.
                    case LOCATION_INTERVAL: {
                        boolean keep = true;
                        String state = "Empty";
                        if (selected != null) {
                            if (error && !db.getGlbBoolean(KLConstants.INTERVAL_ALLOW_ERROR)) {
                                keep = false;
                                state = "Error";
                            } else if (specificError && !db.getGlbBoolean(KLConstants.INTERVAL_ALLOW_SPECIFIC_ERROR)) {
                                keep = false;
                                state = "SpecificError";
                            } else if (providerError && !db.getGlbBoolean(KLConstants.INTERVAL_ALLOW_PROVIDER_ERROR)) {
                                keep = false;
                                state = "ProviderError";
                            } else {
                                accepted = true;
                                state = "Using";
                            }
                        }
                        logFailure(context, db, selected, allowedNew, notAllowedNew, allowedKnown, notAllowedKnown,
                                error, specificError, providerError, state);
                        if (!keep) {
                            selected = null;
                        }
                        break;
                    }
                    case REQUESTED_LOCATION:
                        // The selected fix is kept whether or not it is accepted. It is accepted
                        // only with no flag set and REQUESTED_LOCATION_ACCEPT on.
                        accepted = !error && !providerError && !specificError && db.getGlbBoolean(KLConstants.REQUESTED_LOCATION_ACCEPT);
                        break;
                    default:
                        break;
                }
            }
            result.setAccepted(accepted);
        }
        // The value is set even when it is not accepted, and the caller decides what to do with
        // it.
        result.setValue(selected);
        return result;
    }
}
