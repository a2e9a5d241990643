/*
 * Converts between WGS84 latitude/longitude in degrees and text positions in UTM and MGRS. The two
 * formatters pick a zone with zone(), project with toUTM() and round to whole metres. The two
 * parsers match the text with a regular expression, rebuild easting and northing and invert them
 * with fromUTM(). MGRS rests on UTM: its 100 km square letters come from easting and northing, and
 * parsing recovers the dropped multiples of 2000 km from the latitude band letter. The class keeps
 * no state beyond constants.
 */
package com.welbelia.geocoordinateconverter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts WGS84 latitude/longitude to and from UTM ("18 T 587650 4524145") and MGRS
 * ("18TWL8765024145"), both to 1 m. Transverse Mercator series after Snyder, "Map Projections - A
 * Working Manual" (USGS 1987). Only the UTM latitudes 80S to 84N are covered; positions outside
 * and malformed text throw IllegalArgumentException.
 */
public class GeoCoordinateConverter {
    /**
     * Ellipsoid semi-major axis in metres and flattening; E2 and EP2 are the squared first and
     * second eccentricities used by the projection series.
     */
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);
    /**
     * Scale on the central meridian; the false easting puts that meridian at 500 km, and southern
     * latitudes get 10,000 km added so northings stay positive.
     */
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;

    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    /**
     * Column letters for zone % 3; letter index k stands for an easting of (k + 1) * 100 km.
     */
    private static final String[] COLUMN_LETTERS = {"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"};
    /**
     * Twenty row letters, so a letter repeats every 2000 km of northing.
     */
    private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";

    /**
     * Input is upper-cased before matching; surrounding spaces and decimal metres are accepted.
     */
    private static final Pattern UTM_PATTERN =
            Pattern.compile("\\s*(\\d{1,2})\\s*([C-HJ-NP-X])\\s+(\\d+(?:\\.\\d*)?)\\s+(\\d+(?:\\.\\d*)?)\\s*");
    /**
     * Whitespace is stripped before matching, so grouped input such as 18T WL 87650 24145 also
     * parses.
     */
    private static final Pattern MGRS_PATTERN =
            Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d{0,10})");

    public GeoCoordinateConverter() {
    }

    public String latLon2UTM(double latitude, double longitude) {
        int zone = zone(latitude, longitude);
        double[] en = toUTM(latitude, longitude, zone);
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d %c %d %d", zone, band(latitude), Math.round(en[0]), Math.round(en[1]));
    }

    public String latLon2MGRS(double latitude, double longitude) {
        int zone = zone(latitude, longitude);
        double[] en = toUTM(latitude, longitude, zone);
        long easting = Math.round(en[0]);
        long northing = Math.round(en[1]);
        // For zone 18 at easting 587650 and northing 4524145: column 587650/100000 - 1 = 4 in
        // STUVWXYZ gives W; row (45 + 5) % 20 = 10 gives L, even zones shifting rows by five
        // letters; the result is 18TWL8765024145.
        char column = COLUMN_LETTERS[zone % 3].charAt((int) (easting / 100000) - 1);
        char row = ROW_LETTERS.charAt((int) ((northing / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20));
        return String.format(Locale.US, "%d%c%c%c%05d%05d", zone, band(latitude), column, row,
                easting % 100000, northing % 100000);
    }

    /**
     * Returns {latitude, longitude}.
     */
    public double[] utm2LatLon(String utm) {
        Matcher m = UTM_PATTERN.matcher(utm.toUpperCase(Locale.US));
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a UTM position: " + utm);
        }
        int zone = checkZone(Integer.parseInt(m.group(1)));
        // Bands from N on lie north of the equator, so the letter alone decides whether the false
        // northing is removed.
        boolean north = m.group(2).charAt(0) >= 'N';
        return fromUTM(Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), zone, north);
    }

    /**
     * Returns {latitude, longitude} of the south-west corner of the square the reference names.
     */
    public double[] mgrs2LatLon(String mgrs) {
        Matcher m = MGRS_PATTERN.matcher(mgrs.replaceAll("\\s", "").toUpperCase(Locale.US));
        // An odd digit count cannot be split into equal easting and northing halves.
        if (!m.matches() || m.group(5).length() % 2 != 0) {
            throw new IllegalArgumentException("Not an MGRS position: " + mgrs);
        }
        int zone = checkZone(Integer.parseInt(m.group(1)));
        char band = m.group(2).charAt(0);
        int column = COLUMN_LETTERS[zone % 3].indexOf(m.group(3).charAt(0));
        if (column < 0) {
            throw new IllegalArgumentException("Wrong column letter for zone " + zone + ": " + mgrs);
        }
        // Undoes the five-letter shift of even zones; adding 20 keeps the remainder non-negative.
        int row = (ROW_LETTERS.indexOf(m.group(4).charAt(0)) - (zone % 2 == 0 ? 5 : 0) + 20) % 20;

        String digits = m.group(5);
        int half = digits.length() / 2;
        // Precision follows the digit count: ten digits give 1 m, four give 1 km (unit 1000), none
        // give the square's corner.
        double unit = Math.pow(10, 5 - half);
        double easting = (column + 1) * 100000.0;
        double northing = row * 100000.0;
        if (half > 0) {
            easting += Integer.parseInt(digits.substring(0, half)) * unit;
            northing += Integer.parseInt(digits.substring(half)) * unit;
        }

        // The row letters repeat every 2000 km: take the repetition nearest to the middle of the
        // latitude band, which is less than 700 km from any point of the band.
        double bandSouth = -80 + 8 * BANDS.indexOf(band);
        // Band X spans 72N to 84N, so its middle is 6 degrees up; the other bands use 4.
        double bandMiddle = bandSouth + ((band == 'X') ? 6 : 4);
        // Projected on the zone's central meridian, so only the latitude matters.
        double middleNorthing = toUTM(bandMiddle, (zone - 1) * 6 - 180 + 3, zone)[1];
        // In 18TWL8765024145 the letters give 524145 m and the middle of band T (44N) projects to
        // about 4.87 million m; the difference over 2e6 rounds to 2, so 4,000,000 m is added,
        // giving 4524145.
        northing += Math.round((middleNorthing - northing) / 2000000.0) * 2000000.0;
        return fromUTM(easting, northing, zone, band >= 'N');
    }

    private static int checkZone(int zone) {
        if (zone < 1 || zone > 60) {
            throw new IllegalArgumentException("No UTM zone " + zone);
        }
        return zone;
    }

    private static int zone(double latitude, double longitude) {
        // Written negated so that NaN also fails the range check.
        if (!(latitude >= -80 && latitude <= 84) || !(longitude >= -180 && longitude <= 180)) {
            throw new IllegalArgumentException("Outside the UTM area: " + latitude + ", " + longitude);
        }
        // Six-degree zones from 180W; longitude 180 itself gives 61 and is folded into zone 60.
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        if (zone > 60) {
            zone = 60;
        }
        // The exceptions for south-west Norway and Svalbard
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            zone = 32;
        } else if (latitude >= 72) {
            // From 72N the odd zones 31, 33, 35 and 37 are widened, so zones 32, 34 and 36 never
            // come out between 0E and 42E.
            if (longitude >= 0 && longitude < 9) {
                zone = 31;
            } else if (longitude >= 9 && longitude < 21) {
                zone = 33;
            } else if (longitude >= 21 && longitude < 33) {
                zone = 35;
            } else if (longitude >= 33 && longitude < 42) {
                zone = 37;
            }
        }
        return zone;
    }

    private static char band(double latitude) {
        // Latitudes from 80N to 84N give index 20 and are clamped to X.
        return BANDS.charAt(Math.min((int) Math.floor((latitude + 80) / 8), BANDS.length() - 1));
    }

    private static double centralMeridian(int zone) {
        // Zone 18 gives -75 degrees.
        return Math.toRadians((zone - 1) * 6 - 180 + 3);
    }

    /**
     * Distance in metres along the meridian from the equator to latitude phi, given in radians.
     */
    private static double meridianArc(double phi) {
        double e4 = E2 * E2, e6 = e4 * E2;
        return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /**
     * Returns {easting, northing} in metres.
     */
    private static double[] toUTM(double latitude, double longitude, int zone) {
        double phi = Math.toRadians(latitude);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        // n is the prime-vertical radius of curvature, t and c are the tan-squared and
        // eccentricity terms, and a is the longitude offset scaled by cos(phi); the series below
        // are powers of a.
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        double a = cos * (Math.toRadians(longitude) - centralMeridian(zone));
        double a2 = a * a;

        double easting = K0 * n * (a + (1 - t + c) * a2 * a / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a2 * a2 * a / 120) + FALSE_EASTING;
        double northing = K0 * (meridianArc(phi) + n * tan * (a2 / 2
                + (5 - t + 9 * c + 4 * c * c) * a2 * a2 / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a2 * a2 * a2 / 720));
        // Latitude 0 gets no false northing, which matches band N being treated as northern by
        // utm2LatLon.
        if (latitude < 0) {
            northing += FALSE_NORTHING_SOUTH;
        }
        return new double[] {easting, northing};
    }

    private static double[] fromUTM(double easting, double northing, int zone, boolean north) {
        double x = easting - FALSE_EASTING;
        double y = north ? northing : northing - FALSE_NORTHING_SOUTH;

        double e4 = E2 * E2, e6 = e4 * E2;
        // mu is the rectifying latitude for the meridian distance y; phi1, the footpoint latitude,
        // follows from it by a series in e1.
        double mu = y / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double c1 = EP2 * cos * cos;
        double t1 = tan * tan;
        double n1 = A / Math.sqrt(1 - E2 * sin * sin);
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        // d is the easting offset over the scaled radius; the latitude and longitude corrections
        // are series in d, the latter divided by cos(phi1).
        double d = x / (n1 * K0);
        double d2 = d * d;

        double phi = phi1 - (n1 * tan / r1) * (d2 / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d2 * d2 / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d2 * d2 * d2 / 720);
        double lambda = centralMeridian(zone) + (d - (1 + 2 * t1 + c1) * d2 * d / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d2 * d2 * d / 120) / cos;
        return new double[] {Math.toDegrees(phi), Math.toDegrees(lambda)};
    }
}
