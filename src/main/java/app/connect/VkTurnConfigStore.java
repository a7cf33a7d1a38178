/*
 * Opens a private shared-preferences file on construction and exposes it as prefs. The class adds
 * no reads or writes of its own.
 */
package app.connect;

import android.content.Context;
import android.content.SharedPreferences;

public final class VkTurnConfigStore {

    public final SharedPreferences prefs;

    public VkTurnConfigStore(Context context) {
        this.prefs = context.getSharedPreferences("vkturn_config_cache", Context.MODE_PRIVATE);
    }
}
