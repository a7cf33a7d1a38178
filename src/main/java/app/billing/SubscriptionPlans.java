/*
 * Maps a plan string to one of four known plan ids, falling back to "monthly"; for example
 * "yearly" stays "yearly", while null or "weekly" becomes "monthly".
 */
package app.billing;

import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class SubscriptionPlans {
    public static final Set VALID_PLANS = SetsKt.setOf(new String[]{"monthly", "3month", "6month", "yearly"});

    public static String normalizePlan(String rawPlan) {
        String current = rawPlan;
        String matchedPlan = null;
        if (current != null) {
            // Matching is exact and case-sensitive.
            boolean valid = VALID_PLANS.contains(current);
            if (valid) {
                matchedPlan = current;
            }
        }
        String plannedTerm = matchedPlan != null ? matchedPlan : "monthly";
        return plannedTerm;
    }
}
