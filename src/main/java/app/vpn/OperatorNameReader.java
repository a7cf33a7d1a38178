/*
 * Reads the network operator name through the TelephonyManager that
 * VkTurnNotifier.telephonyManager returns for the stored context.
 */
package app.vpn;

import android.content.Context;
import android.telephony.TelephonyManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class OperatorNameReader {
    public final Context context;

    public OperatorNameReader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /** Returns the network operator name, or null when it is unavailable or blank. */
    public final String readOperatorName() {
        String networkOperatorName;
        String name = null;
        try {
            // Any exception, including one thrown while getting the manager, is swallowed and
            // leaves name null, so callers only ever get a name or null.
            TelephonyManager telephonyManager = VkTurnNotifier.telephonyManager(this.context);
            if (telephonyManager != null) {
                networkOperatorName = telephonyManager.getNetworkOperatorName();
            } else {
                networkOperatorName = null;
            }
            // A null, empty or whitespace-only name, such as "  ", is reported as null.
            if (networkOperatorName != null && !StringsKt.isBlank(networkOperatorName)) {
                name = networkOperatorName;
            }
        } catch (Exception e) {
        }
        return name;
    }
}
