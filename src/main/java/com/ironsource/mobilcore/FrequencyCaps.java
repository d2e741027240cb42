/*
 * Keeps per-ad-unit frequency limits (minimum seconds between shows, maximum shows per cycle,
 * cooldown length in days, selective-show flag) and the running show state in the preferences
 * store returned by Analytics.getPreferences(). recordShow stamps the last show time, counts the
 * show and, once the count reaches the maximum, stores a cooldown end time and resets the count.
 * isFrequencyCapped reads these values to decide whether a unit is blocked, and records in a
 * static in-memory map when the unit becomes free. getCooldownRemaining reads only that map, so it
 * reflects the most recent isFrequencyCapped call for the unit.
 */
package com.ironsource.mobilcore;

import java.util.HashMap;
import java.util.Map;

class FrequencyCaps {
    /**
     * Holds the absolute time in milliseconds at which each blocked unit becomes free. It is
     * written and cleared only by isFrequencyCapped and is not persisted, so it starts empty.
     */
    private static Map<MobileCore.AD_UNITS, Long> sAdUnitsToTimeWhenAvailable = new HashMap<MobileCore.AD_UNITS, Long>();

    /**
     * Each key prefix below has adUnit.toString() appended, so every ad unit keeps its own set of
     * stored values.
     */
    public static final String SECONDS_BETWEEN_SHOWS = "com.mobilecore.FrequencyManager.SECONDS_BETWEEN_SHOWS_";
    private static String getSecondsBetweenShowsPrefsKey(MobileCore.AD_UNITS adUnit) {
        return SECONDS_BETWEEN_SHOWS + adUnit.toString();
    }
    public static final String MAX_NUMBER_OF_SHOWS = "com.mobilecore.FrequencyManager.MAX_NUMBER_OF_SHOWS_";
    private static String getMaxNumberOfShowsPrefsKey(MobileCore.AD_UNITS adUnit) {
        return MAX_NUMBER_OF_SHOWS + adUnit.toString();
    }
    public static final String DAYS_COOLDOWN = "com.mobilecore.FrequencyManager.DAYS_COOLDOWN_";
    private static String getDaysCooldownPrefsKey(MobileCore.AD_UNITS adUnit) {
        return DAYS_COOLDOWN + adUnit.toString();
    }
    public static final String LAST_SHOW = "com.mobilecore.FrequencyManager.LAST_SHOW_";
    private static String getLastShowPrefsKey(MobileCore.AD_UNITS adUnit) {
        return LAST_SHOW + adUnit.toString();
    }
    public static final String CURRENT_NUMBER_OF_SHOWS = "com.mobilecore.FrequencyManager.CURRENT_NUMBER_OF_SHOWS_";
    private static String getCurrentNumberOfShowsPrefsKey(MobileCore.AD_UNITS adUnit) {
        return CURRENT_NUMBER_OF_SHOWS + adUnit.toString();
    }
    public static final String DAYS_COOLDOWN_END_TIME = "com.mobilecore.FrequencyManager.DAYS_COOLDOWN_END_TIME_";

    private static String getDaysCooldownEndTimePrefsKey(MobileCore.AD_UNITS adUnit) {
        return DAYS_COOLDOWN_END_TIME + adUnit.toString();
    }

    public static final String SELECTIVE_SHOW = "com.mobilecore.FrequencyManager.SELECTIVE_SHOW_";
    private static String getSelectiveShowPrefsKey(MobileCore.AD_UNITS adUnit) {
        return SELECTIVE_SHOW + adUnit.toString();
    }

    public static void setSecondsBetweenShows(MobileCore.AD_UNITS adUnit, final long secondsBetweenShows) {
        Analytics.getPreferences().edit().putLong(getSecondsBetweenShowsPrefsKey(adUnit), secondsBetweenShows).commit();
    }

    /**
     * isFrequencyCapped treats a stored -1 for this or the other two limits as unset and then
     * never blocks the unit.
     */
    public static void setMaxShows(MobileCore.AD_UNITS adUnit, final int maxNumberOfShows) {
        Analytics.getPreferences().edit().putInt(getMaxNumberOfShowsPrefsKey(adUnit), maxNumberOfShows).commit();
    }

    public static void setDaysCooldown(MobileCore.AD_UNITS adUnit, final float daysCooldown) {
        Analytics.getPreferences().edit().putFloat(getDaysCooldownPrefsKey(adUnit), daysCooldown).commit();
    }

    public static void setSelectiveShow(MobileCore.AD_UNITS adUnit, boolean selectiveShow) {
        Analytics.getPreferences().edit().putBoolean(getSelectiveShowPrefsKey(adUnit), selectiveShow).commit();
    }

    /**
     * Overwrites the counter directly; recordShow, decrementShowCounter and
     * resetCountersAndCooldowns all write the count through here.
     */
    public static void setShowCount(MobileCore.AD_UNITS adUnit, final int currentNumberOfShows) {
        Analytics.getPreferences().edit().putInt(getCurrentNumberOfShowsPrefsKey(adUnit), currentNumberOfShows).commit();
    }

    /**
     * Returns -1 when no count has been stored yet, unlike the other readers here, which default
     * to 0.
     */
    public static int getShowCount(MobileCore.AD_UNITS adUnit) {
        return Analytics.getPreferences().getInt(getCurrentNumberOfShowsPrefsKey(adUnit), -1);
    }

    /**
     * Called after a unit is shown. For example, with a maximum of 3 and a stored count of 2, the
     * count becomes 3, a cooldown starts and the count goes back to 0.
     */
    public static void recordShow(MobileCore.AD_UNITS adUnit) {
        // Updating the last show time
        Analytics.getPreferences().edit().putLong(getLastShowPrefsKey(adUnit), System.currentTimeMillis()).commit();
        // Updating the current number of show
        int currentCounter = Analytics.getPreferences().getInt(getCurrentNumberOfShowsPrefsKey(adUnit), 0);
        currentCounter++;
        setShowCount(adUnit, currentCounter);
        // The count is compared with the stored maximum, which defaults to -1 when none was set.
        int maxNumberOfShows = Analytics.getPreferences().getInt(getMaxNumberOfShowsPrefsKey(adUnit), -1);
        if (currentCounter >= maxNumberOfShows) {
            // Time to start cooldown
            float daysCooldown = Analytics.getPreferences().getFloat(getDaysCooldownPrefsKey(adUnit), -1);
            long currentTime = System.currentTimeMillis();
            // The product is computed in float and then truncated to long; 1.5 days gives 1.5 *
            // 86,400,000 = 129,600,000 ms.
            long daysCooldownInMillis = (long) (daysCooldown * 24 * 60 * 60 * 1000);
            Analytics.getPreferences().edit().putLong(getDaysCooldownEndTimePrefsKey(adUnit), currentTime + daysCooldownInMillis).commit();
            // Resetting here means a cooldown, not the count, is what blocks further shows until
            // the end time passes.
            setShowCount(adUnit, 0);
        }
    }

    public static void decrementShowCounter(MobileCore.AD_UNITS adUnit) {
        // There is no lower bound here, so a stored 0 becomes -1; updateShowCount calls this only
        // when the count is above 0.
        int currentCounter = Analytics.getPreferences().getInt(getCurrentNumberOfShowsPrefsKey(adUnit), 0);
        currentCounter--;
        setShowCount(adUnit, currentCounter);
    }

    /**
     * Writing 0 as the last show time makes isFrequencyCapped skip its gap check, because that
     * check requires a non-zero last show.
     */
    private static void resetCountersAndCooldowns(MobileCore.AD_UNITS adUnit) {
        Analytics.getPreferences().edit().putLong(getLastShowPrefsKey(adUnit), 0).commit();
        // -1 is the value isFrequencyCapped reads as "no cooldown running".
        Analytics.getPreferences().edit().putLong(getDaysCooldownEndTimePrefsKey(adUnit), -1).commit();
        setShowCount(adUnit, 0);
    }

    private static String getUnitName(MobileCore.AD_UNITS adUnit) {
        switch (adUnit) {
            case STICKEEZ:
                return "stickeez";
            case INTERSTITIAL:
                return "offerwall";
            default:
                return "";
        }
    }

    /**
     * True only when a cooldown length is configured and the stored end time is still in the
     * future; an end time of -1 never counts as active.
     */
    public static boolean isCooldownActive(MobileCore.AD_UNITS adUnit) {
        float daysCooldown = Analytics.getPreferences().getFloat(getDaysCooldownPrefsKey(adUnit), -1);
        long currentTime = System.currentTimeMillis();
        if (daysCooldown != -1) {
            long daysCooldownEndTime = Analytics.getPreferences().getLong(getDaysCooldownEndTimePrefsKey(adUnit), -1);
            if (currentTime < daysCooldownEndTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check with no event reported.
     */
    public static boolean isFrequencyCapped(MobileCore.AD_UNITS adUnit) {
        return isFrequencyCapped(adUnit, false);
    }

    /**
     * Returns true while the unit may not be shown. It also records in sAdUnitsToTimeWhenAvailable
     * when the unit becomes free, for getCooldownRemaining. When doReport is true, it sends one
     * event naming the reason. It checks the cooldown first, then the gap since the last show,
     * then the show count.
     */
    public static boolean isFrequencyCapped(MobileCore.AD_UNITS adUnit, boolean doReport) {
        long secondsBetweenShows = Analytics.getPreferences().getLong(getSecondsBetweenShowsPrefsKey(adUnit), -1);
        int maxNumberOfShows = Analytics.getPreferences().getInt(getMaxNumberOfShowsPrefsKey(adUnit), -1);
        float daysCooldown = Analytics.getPreferences().getFloat(getDaysCooldownPrefsKey(adUnit), -1);
        // All three limits must be configured; otherwise the unit is never capped and control
        // drops to the removal at the end.
        if (secondsBetweenShows != -1 && maxNumberOfShows != -1 && daysCooldown != -1) {
            long currentTime = System.currentTimeMillis();
            long daysCooldownEndTime = Analytics.getPreferences().getLong(getDaysCooldownEndTimePrefsKey(adUnit), -1);
            // An expired cooldown does not return here; after the reset, the gap and count checks
            // run on the cleared values.
            if (daysCooldownEndTime != -1) {
                if (currentTime >= daysCooldownEndTime) {
                    // If we are out of the cooldown then reset counters and cooldowns
                    resetCountersAndCooldowns(adUnit);
                    sAdUnitsToTimeWhenAvailable.remove(adUnit);
                } else {
                    sAdUnitsToTimeWhenAvailable.put(adUnit, daysCooldownEndTime);
                    if (doReport) {
                        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT).setComponentEventAction(getUnitName(adUnit), "not_ready", "cooldown").send();
                    }
                    return true;
                }
            }
            long lastShowTime = Analytics.getPreferences().getLong(getLastShowPrefsKey(adUnit), 0L);
            long millisBetweenShows = secondsBetweenShows * 1000;
            // For example, with 30 seconds between shows and a last show 10 seconds ago, 10,000 <
            // 30,000, so the unit is blocked until lastShowTime + 30,000.
            if ((lastShowTime != 0) && (currentTime - lastShowTime) < millisBetweenShows) {
                sAdUnitsToTimeWhenAvailable.put(adUnit, lastShowTime + millisBetweenShows);
                if (doReport) {
                    ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT).setComponentEventAction(getUnitName(adUnit), "not_ready", "last_show").send();
                }
                return true;
            } else {
                // Missing counts default to 0 here, so a unit with a positive maximum is allowed
                // until enough shows are recorded.
                int currentNumberOfShows = Analytics.getPreferences().getInt(getCurrentNumberOfShowsPrefsKey(adUnit), 0);
                if (currentNumberOfShows < maxNumberOfShows) {
                    sAdUnitsToTimeWhenAvailable.remove(adUnit);
                    return false;
                } else {
                    // The count can reach the max here without a cooldown having been started, and
                    // then the end time is -1, which getCooldownRemaining reports as 0.
                    sAdUnitsToTimeWhenAvailable.put(adUnit, daysCooldownEndTime);
                    if (doReport) {
                        ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_EVENT).setComponentEventAction(getUnitName(adUnit), "not_ready", "max_shows").send();
                    }
                    return true;
                }
            }
        }

        // Unconfigured units leave no stale entry, so getCooldownRemaining reports 0 for them.
        sAdUnitsToTimeWhenAvailable.remove(adUnit);
        return false;
    }

    /**
     * For example, if the map holds now + 5,000, this returns 5,000 ms; an entry at or before now
     * returns 0.
     */
    public static long getCooldownRemaining(MobileCore.AD_UNITS adUnit) {
        long currentTime = System.currentTimeMillis();
        // A unit that was never checked by isFrequencyCapped has no entry and counts as available now.
        long millisWhenAvailable = sAdUnitsToTimeWhenAvailable.get(adUnit) != null ? sAdUnitsToTimeWhenAvailable.get(adUnit) : 0;
        if (millisWhenAvailable > currentTime) {
            return millisWhenAvailable - currentTime;
        } else {
            // Either out of cooldown, not ready for some other reason or available right now
            return 0;
        }
    }

    /**
     * Defaults to false when setSelectiveShow was never called for the unit.
     */
    public static boolean isSelectiveShowEnabled(MobileCore.AD_UNITS adUnit) {
        return Analytics.getPreferences().getBoolean(getSelectiveShowPrefsKey(adUnit), false);
    }

    /**
     * Takes back one counted show while no cooldown is running. During a cooldown the count was
     * already reset to 0 by recordShow, and a count that was never stored reads as -1, so in both
     * cases the guard below leaves it unchanged.
     */
    public static void updateShowCount(MobileCore.AD_UNITS unit) {
        Logger.log("FrequencyManager | updateShowCount | called for " + unit.name(), 55);
        boolean notInCooldown = !isCooldownActive(unit);
        Logger.log("FrequencyManager | updateShowCount | called for " + unit.name() +
                        " currentNumOfShows " + getShowCount(unit) + " notInCooldown: " +
                        notInCooldown,
                55);
        if (notInCooldown) {
            if (getShowCount(unit) > 0) {
                Logger.log("FrequencyManager | ignoreShowCountIfPossible | currentNumberOfShows=" +
                        getShowCount(unit) + ", isNotReady=" + false, 55);
                decrementShowCounter(unit);
                Logger.log("FrequencyManager | ignoreShowCountIfPossible | decrement currentNumberOfShows, currentNumberOfShows=" +
                        getShowCount(unit), 55);
            }
        }
    }
}
