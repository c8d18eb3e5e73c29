package com.alnoro.xjet.product;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * Wrapper for (semantic) version string, used for version comparison and working with JSON encoded versions.
 *
 * <ul>
 * <li>1.0.0
 * <li>3.2.1
 * <li>2.1.3-beta
 * </ul>
 *
 * Don't put semantic meaning into qualifiers, all "Big" numbers overtake all qualifiers. Ex.: <br />
 * 2.16.12 > 2.16 --> true
 *
 */
public class Version implements  Comparable<Version>, Serializable {

    String versionString;

    /**
     * Stored as given; nothing is parsed until a comparison.
     */
    public Version(String versionString) {
        this.versionString = versionString;
    }

    @Override
    public int hashCode() {
        return versionString == null ? 0 : versionString.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Version)) {
            return false;
        }

        Version v2 = (Version) obj;

        // Equality is exact string equality. "2.0" and "2.0.0" are not equal, yet compareTo
        // returns 0 for them.
        return versionString.equals(v2.versionString);
    }

    @Override
    public int compareTo(Version v2) {
        if(versionString.equals(v2.versionString)) {
            return 0;
        }

        long versionNum1 = getComparableNum();
        long versionNum2 = v2.getComparableNum();

        if (versionNum1 != versionNum2) {
            return Long.valueOf(versionNum1).compareTo(Long.valueOf(versionNum2));
        }
        else { // use qualifier if listed
            // A version with no qualifier sorts after one with a qualifier: "2.1.3" >
            // "2.1.3-beta". Qualifiers compare as plain strings.
            String q1 = getQualifier();
            String q2 = v2.getQualifier();

            if (q1 == null && q2 == null) {
                return 0;
            }
            if (q1 == null) {
                return 1;
            }
            if (q2 == null) {
                return -1;
            }

            return q1.compareTo(q2);
        }
    }

    /**
     * Creates the version from a string. The string is not parsed here.
     */
    public static Version valueOf(String s) throws NumberFormatException {
        return new Version(s);
    }

    /**
     * Returns the version string representation ("1.0.0-beta")
     */
    @Override
    @JsonValue
    public String toString() {
        // Serialized to JSON as the bare string, e.g. "3.5.0".
        return versionString;
    }

    /**
     * Components are weighted 1e9, 1e6, 1e3 and 1. "2.16.12" gives 2,016,012,000 and "2.16" gives
     * 2,016,000,000. A component of 1000 or more spills into the next one up. Components past the
     * fourth get weight 0. A non-numeric component throws NumberFormatException.
     */
    private long getComparableNum() {
        long res = 0;

        String[] parts = versionString.split("\\.");

        int i = 0;
        long mult = 1_000_000_000;
        for (; i < parts.length - 1; i++) {
            res += Integer.valueOf(parts[i]) * mult;
            mult = mult / 1000;
        }

        String s = parts[i];
        // The qualifier is removed from the last component only.
        if (s.indexOf("-") > -1) {
            s = s.substring(0, s.indexOf("-"));
        }
        res += Integer.valueOf(s) * mult;

        return res;
    }

    private String getQualifier() {
        String[] parts = versionString.split("\\.");
        String s = parts[parts.length - 1];

        if (s.indexOf("-") > -1) {
            s = s.substring(s.indexOf("-") + 1);
            return s;
        }

        return null;
    }
}
