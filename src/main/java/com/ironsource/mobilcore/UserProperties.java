/*
 * Collects optional user attributes into one JSONObject through setters that each return this, so
 * calls can be chained and the result read with getParams or toString. The Gender and AgeRange
 * enums supply the stored string and numeric bounds.
 */
package com.ironsource.mobilcore;

import android.util.Pair;

import org.json.JSONObject;

public class UserProperties {

    private JSONObject params;

    public enum Gender {
        FEMALE("female"), MALE("male"), BOTH("both");

        private String value;

        Gender(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    };

    public enum AgeRange {
        /**
         * Each constant splits its label on "-" when the enum class is loaded; for example,
         * "25-33" becomes the pair (25, 33).
         */
        _O_13("0-13"), _14_17("14-17"), _18_24("18-24"), _25_33("25-33"), _34_44(
                "34-44"), _45_54("45-54"), _55_65("55-65"), _66_PLUS("66-120");

        private Pair<Integer, Integer> value;

        AgeRange(String range) {
            String[] numbers = range.split("-");
            this.value = new Pair<Integer, Integer>(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
        }

        public final Pair<Integer, Integer> getValue() {
            return this.value;
        }

        /**
         * Matches by declaration position, so 0 gives _O_13 and 7 gives _66_PLUS. Reordering the
         * constants changes this mapping, and any value outside 0 to 7 throws
         * IllegalArgumentException.
         */
        public static AgeRange parse(int i) {
            for (AgeRange ageRange : AgeRange.values()) {
                if (i == ageRange.ordinal()) {
                    return ageRange;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    public UserProperties() {
        params = new JSONObject();
    }

    public UserProperties setGender(Gender gender) {
        try {
            // A null gender throws inside the try and is swallowed, leaving gender unset.
            params.put("gender", gender.getValue());
        } catch (Exception e) {
            return this;
        }
        return this;
    }

    public UserProperties setAge(int age) {
        try {
            params.put("age", age);
        } catch (Exception e) {
            return this;
        }
        return this;
    }

    public UserProperties setAgeRange(int min, int max) {
        try {
            // Only min is clamped from below and max from above; for example, (-5, 150) stores 0
            // and 120.
            params.put("ageRangeMin", min < 0 ? 0 : min);
            params.put("ageRangeMax", max > 120 ? 120 : max);
        } catch (Exception e) {
            return this;
        }
        return this;
    }

    public UserProperties setAgeRange(AgeRange ageRange) {
        try {
            Pair<Integer, Integer> value = ageRange.getValue();
            params.put("ageRangeMin", value.first);
            params.put("ageRangeMax", value.second);
        } catch (Exception e) {
            return this;
        }
        return this;
    }

    /**
     * Returns the object itself rather than a copy, so changes made by the caller change these
     * properties.
     */
    public JSONObject getParams() {
        return params;
    }

    @Override
    public String toString() {
        return this.params.toString();
    }
}
