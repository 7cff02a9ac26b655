/*
 * Geometry and time helpers for locations and geofences. Distances come from
 * Location.distanceBetween and can be reduced by accuracy radii; overlap ratios of accuracy
 * circles and geofence radii are computed from circle areas. It also builds lat/lon bounding
 * boxes, converts units, and formats and parses times and dates: millisecond strings, and a
 * compact "yyyyMMddkkmmssz" form shared by the formatter and the parser.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.text.format.DateFormat;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * Parses the same pattern that formatDateTime writes, so each string from formatDateTime is in
     * the form this parser expects.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddkkmmssz", Locale.ENGLISH);

    public static float distanceMeters(float lat1, float lon1, float lat2, float lon2) {
        float[] resultList = new float[1];
        // With a one-element array, distanceBetween writes only the distance in meters, into index
        // 0.
        Location.distanceBetween(lat1, lon1, lat2, lon2, resultList);

        float finalResult = -6488.0F;

        if (resultList.length == 1) {
            finalResult = resultList[0];
        } else if (resultList.length == 2) {
            finalResult = resultList[1];
        } else if (resultList.length > 2) {
            finalResult = resultList[2];
        }

        return finalResult;
    }

    /**
     * Returns -1 when no location is found. With safeDistance, the fix's accuracy radius is
     * subtracted; 120 m with 30 m accuracy gives 90.
     */
    public static float geofenceDistance(Context context, KLGeofence geofence, KLLocationValue locationValue, boolean safeDistance) {
        float result = -1;
        if (KLLocationValue.isLocationFound(locationValue)) {
            result = distanceMeters(geofence.getLatitude(), geofence.getLongitude(), locationValue.getLatitude(), locationValue.getLongitude());
            result = adjustAccuracy(result, locationValue.getAccuracyInMeters(context, true), safeDistance);
        }
        return result;
    }

    public static float geofenceSeparation(KLGeofence geofence1, KLGeofence geofence2) {
        return distanceMeters(geofence1.getLatitude(), geofence1.getLongitude(), geofence2.getLatitude(), geofence2.getLongitude());
    }

    /**
     * Each selected accuracy is added to the offset. For example, 100 m apart with accuracies 20
     * and 15 and both flags set gives 65. Neither location is checked for being found.
     */
    public static float locationSeparation(Context context, KLLocationValue locationValue1, KLLocationValue locationValue2, boolean safeDistance, boolean useMaxIfTrue) {
        float accuracyOffset = 0;
        if (safeDistance) {
            accuracyOffset = accuracyOffset + locationValue1.getAccuracyInMeters(context, true);
        }

        if (useMaxIfTrue) {
            accuracyOffset = accuracyOffset + locationValue2.getAccuracyInMeters(context, true);
        }

        float result = distanceMeters(locationValue1.getLatitude(), locationValue1.getLongitude(), locationValue2.getLatitude(), locationValue2.getLongitude());
        result = adjustAccuracy(result, accuracyOffset, accuracyOffset > 0);
        return result;
    }

    public static float distanceToPoint(Context context, float lat, float lon, KLLocationValue locationValue, boolean safeDistance) {
        float result = -1;
        if (KLLocationValue.isLocationFound(locationValue)) {
            result = distanceMeters(locationValue.getLatitude(), locationValue.getLongitude(), lat, lon);
            result = adjustAccuracy(result, locationValue.getAccuracyInMeters(context, true), safeDistance);
        }
        return result;
    }

    /**
     * Returns -1 if either location is missing, and 0 when the adjusted distance is not positive.
     * Same timestamps give Float.MAX_VALUE. For example, 100 m over 20 s gives 5 m/s.
     */
    public static float locationSpeed(Context context, KLLocationValue locValue1, KLLocationValue locValue2, boolean safeDistance, boolean useMaxAccuracy) {
        float speed = 0;

        if (KLLocationValue.isLocationFound(locValue1) && KLLocationValue.isLocationFound(locValue2)) {
            float distance = locationSeparation(context, locValue1, locValue2, safeDistance, useMaxAccuracy);

            if (distance > 0) {
                speed = Float.MAX_VALUE;
                float timeDiffInSeconds = millisToSecondsFloat(Math.abs(locValue1.getReceivedTimeInMilliseconds() - locValue2.getReceivedTimeInMilliseconds()));
                if (timeDiffInSeconds > 0) {
                    speed = distance / timeDiffInSeconds;
                }
            }
        } else {
            speed = -1;
        }
        return speed;
    }

    /**
     * -6488 gives "none". The millisecond part is appended with three digits, so a time ending in
     * 34 ms ends with ".034". kk writes hours from 1 to 24.
     */
    public static String formatTime(long timeInMilliseconds) {
        if (timeInMilliseconds != -6488L) {
            return DateFormat.format("dd/MM/yyyy kk:mm:ss", timeInMilliseconds) + String.format(Locale.US, ".%03d", timeInMilliseconds % 1000);
        } else {
            return "none";
        }
    }

    public static String formatTimeOptional(long timeInMilliseconds, boolean addMilliSecond) {
        if (timeInMilliseconds != -6488L) {
            return DateFormat.format("kk:mm:ss", timeInMilliseconds) + (addMilliSecond ? String.format(Locale.US, ".%03d", timeInMilliseconds % 1000) : "");
        } else {
            return "none";
        }
    }

    /**
     * The result can be negative when the radius exceeds the distance.
     */
    public static float adjustAccuracy(float actualDistance, float circleRadius, boolean returnSafeDistance) {
        if (returnSafeDistance) {
            return actualDistance - circleRadius;
        }
        return actualDistance;
    }

    /**
     * Swaps so that r0 is the smaller radius, then uses the lens-area formula: two circular
     * sectors minus the kite area. It is valid only for partial overlap, which overlapRatio checks
     * before calling it.
     */
    public static float circleIntersectionArea(float r0, float r1, float d) {

        if (r1 < r0) {
            float tmp = r0;
            r0 = r1;
            r1 = tmp;
        }


        float a = (float) (r0 * r0 * Math.acos((d * d + r0 * r0 - r1 * r1) / (2 * d * r0)));
        float b = (float) (r1 * r1 * Math.acos((d * d + r1 * r1 - r0 * r0) / (2 * d * r1)));
        float c = (float) (0.5 * Math.sqrt((-d + r0 + r1) * (d + r0 - r1) * (d - r0 + r1) * (d + r0 + r1)));

        return a + b - c;
    }

    public static float circleArea(float r) {
        return (float) (Math.PI * r * r);
    }

    /**
     * The ratio is relative to the first circle's area. Contained circles give min area / area1:
     * r1=10 holding r2=5 gives 0.25, and r1=5 inside r2=10 gives 1.
     */
    public static float overlapRatio(float lat1, float lng1, float r1, float lat2, float lng2, float r2) {
        float centerDistance = distanceMeters(lat1, lng1, lat2, lng2);

        // First, check if they have overlapping regions, if not, no need to compute further

        if (centerDistance >= (r1 + r2)) {
            return 0f;
        }

        float area1 = circleArea(r1);
        // one circle lies entirely inside the other
        if (centerDistance <= Math.abs(r1 - r2)) {
            return Math.min(area1, circleArea(r2)) / area1;
        }

        // they overlap
        return circleIntersectionArea(r1, r2, centerDistance) / area1;
    }

    public static float locationGeofenceOverlap(Context context, KLLocationValue locationValue, KLGeofence geofence) {
        return overlapRatio(locationValue.getLatitude(), locationValue.getLongitude(), locationValue.getAccuracyInMeters(context, true), geofence.getLatitude(), geofence.getLongitude(), geofence.getPushRadiusInMeters(context));
    }

    public static float locationOverlap(Context context, KLLocationValue locationValue1, KLLocationValue locationValue2) {
        return overlapRatio(locationValue1.getLatitude(), locationValue1.getLongitude(), locationValue1.getAccuracyInMeters(context, true), locationValue2.getLatitude(), locationValue2.getLongitude(), locationValue2.getAccuracyInMeters(context, true));
    }

    /**
     * Treats the earth as a sphere of 6378100 m. For 6378.1 m the latitude offset is 0.001 rad,
     * about 0.0573°. At latitude 60, cos is 0.5, so the longitude offset doubles to about 0.1146°.
     * A cosine of exactly 0 uses a fixed 1°.
     */
    public static Bounds boundingBox(float latitude, float longitude, float distance) {
        //inputs
        //latitude in degrees
        //longitude in degrees
        //radius in meters
        Bounds bounds = new Bounds();

        // radius of earth in metres
        final float r = 6378100;

        // latitude boundaries
        float latOffset = (float) radiansToDegrees(distance / r);
        bounds.setLatMax(latitude + latOffset);
        bounds.setLatMin(latitude - latOffset);

        // longitude boundaries (longitude gets smaller when latitude increases)
        double cos = Math.cos(degreesToRadians(latitude));
        float lonOffset;
        if (cos != 0.0) {
            lonOffset = (float) radiansToDegrees(distance / r / cos);
        } else {
            lonOffset = 1;
        }
        bounds.setLonMax(longitude + lonOffset);
        bounds.setLonMin(longitude - lonOffset);

        return bounds;
    }

    public static float metersToKm(float meters) {
        return meters / 1000f;
    }

    public static float kmToMeters(float km) {
        return km * 1000f;
    }

    public static float arcSecondsToDegrees(float value) {
        return value / 3600f;
    }

    public static float degreesToArcSeconds(float degrees) {
        return degrees * 3600f;
    }

    /**
     * E.g. 1 m/s is 3600 m an hour, so 3.6 km/h.
     */
    public static float metersPerSecondToKmh(float metersPerSecond) {
        return metersToKm(degreesToArcSeconds(metersPerSecond));
    }

    /**
     * E.g. 3600 km/h is 1 km a second, so 1000 m/s.
     */
    public static float kmhToMetersPerSecond(float kmh) {
        return kmToMeters(arcSecondsToDegrees(kmh));
    }

    public static double radiansToDegrees(double radians) {
        return radians * 180 / Math.PI;
    }

    public static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0D;
    }

    /**
     * The cast truncates toward zero, so 1.2345 s gives 1234 ms.
     */
    public static long secondsToMillis(float timeInSeconds) {
        return (long) (timeInSeconds * 1000);
    }

    /**
     * Seconds given as text, e.g. "1.5" gives 1500. Null, empty or unparseable text gives -1.
     */
    public static long secondsToMillis(String timeInSeconds) {
        if (timeInSeconds == null || timeInSeconds.trim().length() == 0) {
            return -1;
        }
        try {
            return secondsToMillis(Float.parseFloat(timeInSeconds.trim()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Timestamps are kept in milliseconds, so the value is returned as it is.
     */
    public static long toTimestamp(long timeInMilliseconds) {
        return timeInMilliseconds;
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 s.
     */
    public static long millisToSeconds(long timeInMilliseconds) {
        return timeInMilliseconds / 1000;
    }

    public static float millisToSecondsFloat(long timeInMilliseconds) {
        return (float) timeInMilliseconds / 1000;
    }

    public static String dateToMillisString(Date time) {
        if (time != null) {
            return String.valueOf(time.getTime());
        } else {
            return "";
        }
    }

    /**
     * Reverses dateToMillisString: empty, null or non-numeric text gives null.
     */
    public static Date parseMillisDate(String time) {
        if (time == null || time.equalsIgnoreCase("")) {
            return null;
        }

        try {
            return new Date(Long.valueOf(time));
        } catch (NumberFormatException ne) {
            return null;
        }
    }

    public static String formatDateTime(Date date) {
        if (date != null) {
            return DateFormat.format("yyyyMMddkkmmssz", date).toString();
        } else {
            return "";
        }
    }

    /**
     * Text that does not match the pattern gives null.
     */
    public static Date parseDateTime(String date) {
        if (date == null || date.equalsIgnoreCase("")) {
            return null;
        }
        try {
            return dateTimeFormat.parse(date);
        } catch (ParseException pe) {
            return null;
        }
    }

    public static String formatDateCompact(Date date) {
        return formatDateTime(date);
    }

    public static Date parseDateCompact(String date) {
        return parseDateTime(date);
    }

    /**
     * Integer text gives true for any nonzero value: "0" gives false and "5" gives true. Other
     * text falls back to Boolean.valueOf, so only "true" in any case gives true; null also ends
     * there and gives false.
     */
    public static boolean parseFlag(String flag) {
        try {
            return Integer.valueOf(flag) != 0;
        } catch (NumberFormatException nfe) {
            return Boolean.valueOf(flag);
        }
    }

    /**
     * The cast truncates, so 1 of 3 gives 33. A total of 0 gives 0 instead of dividing.
     */
    public static int percentOf(int result, float total) {
        if (total == 0) {
            return 0;
        } else {
            return (int) (((float) result / total) * 100f);
        }
    }
}
