/*
 * Computes the six daily prayer times locally from latitude, longitude and the date, using a
 * simplified sun-position model. times converts the date to a Julian day, gets the sun's
 * declination and equation of time from sunPosition, and uses them to find solar noon in UTC
 * hours. hourAngle turns each required sun elevation into an offset from noon. toLocalMinutes
 * turns that offset into local wall-clock minutes in the given time zone. anglesFor supplies the
 * Fajr and Isha parameters for each method key.
 */
package com.draritix.quran;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * حساب مواقيت الصلاة محلياً بخوارزمية مبسطة لموقع الشمس.
 */
final class PrayerMath {
    private PrayerMath() {}

    /**
     * Index order is the contract for the arrays that times returns and for the prayer indexes 0–5
     * used elsewhere.
     */
    static final String[] KEYS  = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    // الأسماء العربية للصلوات بترتيب KEYS
    static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    static double julianDay(int year, int month, int day) {
        // January and February are counted as months 13 and 14 of the previous year. For example,
        // 2000-01-01 becomes year 1999, month 13, a = 19, b = −13, giving 2451653 + 428 + 1 − 13 −
        // 1524.5 = 2451544.5.
        if (month <= 2) { year--; month += 12; }
        int a = year / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** الميل ومعادلة الوقت للشمس في اليوم الجولياني المعطى */
    static double[] sunPosition(double jd) {
        double d = jd - 2451545.0;
        double g = fix360(357.529 + 0.98560028 * d);
        double q = fix360(280.459 + 0.98564736 * d);
        double L = fix360(q + 1.915 * Math.sin(rad(g)) + 0.020 * Math.sin(rad(2 * g)));
        double e = 23.439 - 3.6e-7 * d;
        double ra = Math.toDegrees(Math.atan2(Math.cos(rad(e)) * Math.sin(rad(L)), Math.cos(rad(L)))) / 15.0;
        ra = fixHour(ra);
        double decl = Math.toDegrees(Math.asin(Math.sin(rad(e)) * Math.sin(rad(L))));
        // The equation of time is mean longitude in hours minus right ascension; it is subtracted
        // from 12 when times computes noon.
        double eqt = q / 15.0 - ra;
        return new double[]{decl, eqt};
    }

    /** زاوية الساعة لارتفاع مطلوب، بالساعات؛ NaN إن لم تبلغ الشمس هذا الارتفاع */
    static double hourAngle(double angle, double lat, double decl) {
        // Angle is a depression below the horizon, so a negative angle means a positive elevation,
        // which is how times passes the Asr altitude.
        double cos = (-Math.sin(rad(angle)) - Math.sin(rad(decl)) * Math.sin(rad(lat)))
                / (Math.cos(rad(decl)) * Math.cos(rad(lat)));
        // At high latitudes the sun may never reach the angle on that day; NaN then becomes −1 in
        // the output.
        if (cos > 1 || cos < -1) return Double.NaN;
        return Math.toDegrees(Math.acos(cos)) / 15.0;
    }

    /** المواقيت بالدقائق من منتصف الليل المحلي لليوم المحدد؛ -1 إن تعذّر الحساب */
    static int[] times(long millis, double lat, double lng, double fajrA, double ishaA,
                       int ishaMinutes, int asrSt, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(millis);
        int y = cal.get(Calendar.YEAR), mo = cal.get(Calendar.MONTH), d = cal.get(Calendar.DAY_OF_MONTH);
        // Subtracting lng/360 shifts the day to local solar noon before the sun position is
        // sampled.
        double[] sp = sunPosition(julianDay(y, mo + 1, d) - lng / 360.0);
        double decl = sp[0];
        // Solar noon in UTC hours; for example, at lng 30 with an equation of time of 0.1 hours it
        // is 12 − 2 − 0.1 = 9.9.
        double noon = 12.0 - lng / 15.0 - sp[1];

        double sunrise = hourAngle(0.833, lat, decl);
        double fajr = hourAngle(fajrA, lat, decl);
        // Asr elevation is atan(1 / (asrSt + tan|lat − decl|)); it is negated to fit hourAngle's
        // depression convention.
        double asr = hourAngle(-Math.toDegrees(Math.atan(1.0 / (asrSt + Math.tan(rad(Math.abs(lat - decl)))))), lat, decl);
        // When Isha is a fixed delay after Maghrib, its angle is skipped.
        double isha = ishaMinutes > 0 ? Double.NaN : hourAngle(ishaA, lat, decl);

        // منتصف ليل اليوم بتوقيت UTC، ومنه تُحسب الأوقات بالساعات
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes milliseconds, so mLocal is exactly UTC midnight of the local calendar
        // date.
        utc.clear();
        utc.set(y, mo, d, 0, 0, 0);
        long mLocal = utc.getTimeInMillis();

        int[] out = new int[6];
        out[0] = toLocalMinutes(mLocal, noon - fajr, tz);
        out[1] = toLocalMinutes(mLocal, noon - sunrise, tz);
        // Dhuhr and Maghrib are placed one minute after noon and sunset.
        out[2] = toLocalMinutes(mLocal, noon + 1.0 / 60.0, tz);
        out[3] = toLocalMinutes(mLocal, noon + asr, tz);
        int maghrib = toLocalMinutes(mLocal, noon + sunrise + 1.0 / 60.0, tz);
        out[4] = maghrib;
        if (ishaMinutes > 0) {
            // العشاء بمدة ثابتة بعد المغرب
            out[5] = maghrib < 0 ? -1 : (maghrib + ishaMinutes) % 1440;
        } else {
            out[5] = toLocalMinutes(mLocal, noon + isha, tz);
        }
        return out;
    }

    private static int toLocalMinutes(long mLocal, double hours, TimeZone tz) {
        if (Double.isNaN(hours)) return -1;
        // tz.getOffset is taken at the actual instant, so daylight-saving shifts apply. Reading
        // the shifted value through a UTC calendar gives a wall-clock result from 0 to 1439.
        long utc = mLocal + Math.round(hours * 3600_000L);
        long local = utc + tz.getOffset(utc);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(local);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** زوايا طرق الحساب: { زاوية الفجر، زاوية العشاء، العشاء بالدقائق بعد المغرب } */
    static double[] anglesFor(String method) {
        // Returns {Fajr angle, Isha angle, Isha minutes after Maghrib}; a nonzero third value
        // overrides the Isha angle.
        if ("umm".equals(method))     return new double[]{18.5, 0, 90};  // مدّة ثابتة بعد المغرب
        if ("mwl".equals(method))     return new double[]{18.0, 17, 0};
        if ("isna".equals(method))    return new double[]{15.0, 15, 0};
        if ("karachi".equals(method)) return new double[]{18.0, 18, 0};
        if ("dubai".equals(method))   return new double[]{18.2, 18.2, 0};
        // Any unrecognized key, including null, falls through to this default.
        return new double[]{19.5, 17.5, 0};
    }

    /**
     * Java's % keeps the dividend's sign, so −30 becomes 330.
     */
    private static double fix360(double a) { a %= 360; return a < 0 ? a + 360 : a; }
    private static double fixHour(double a) { a %= 24; return a < 0 ? a + 24 : a; }
    private static double rad(double d) { return d * Math.PI / 180.0; }
}
