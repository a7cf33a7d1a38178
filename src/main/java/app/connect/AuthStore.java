/*
 * Persists sign-in identity and onboarding flags in a private shared-preferences file opened once
 * in the constructor. Getters turn a missing or empty value into null. Each setter writes one key
 * with apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package app.connect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AuthStore {

    /**
     * Thirteen preference key names. evicted_public_id, which getEvictedPublicId reads, is not
     * among them.
     */
    public static final List<String> AUTH_KEYS = CollectionsKt.listOf("access_token", "auth_provider", "display_name", "email", "guest_id", "public_id", "onboarding_done", "id_saved_confirmed", "first_launch_at", "delayed_reminder_shown", "purchase_reminder_shown", "last_reminder_at", "last_restore_at");
    public final SharedPreferences prefs;

    public AuthStore(Context context) {
        this.prefs = context.getSharedPreferences("somon_auth", Context.MODE_PRIVATE);
    }

    /**
     * An empty value and an absent value both become null, so callers only ever get null or a
     * non-empty string. getPublicId and getAccessToken follow the same rule.
     */
    public final String getEvictedPublicId() {
        String evictedId = this.prefs.getString("evicted_public_id", null);
        if (evictedId == null || evictedId.length() <= 0) {
            return null;
        }
        return evictedId;
    }

    public final String getPublicId() {
        String publicId = this.prefs.getString("public_id", null);
        if (publicId == null || publicId.length() <= 0) {
            return null;
        }
        return publicId;
    }

    public final String getAccessToken() {
        String token = this.prefs.getString("access_token", null);
        if (token == null || token.length() <= 0) {
            return null;
        }
        return token;
    }

    /**
     * After this call, getAccessToken returns null.
     */
    public final void clearAccessToken() {
        this.prefs.edit().remove("access_token").apply();
    }

    public final void setGuestId(String guestId) {
        this.prefs.edit().putString("guest_id", guestId).apply();
    }

    public final void setPublicId(String id) {
        this.prefs.edit().putString("public_id", id).apply();
    }

    public final void setAccessToken(String token) {
        this.prefs.edit().putString("access_token", token).apply();
    }
}
