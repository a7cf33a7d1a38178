/*
 * Builds explicit intents aimed at XrayVpnService: a connect intent carrying binary, port and
 * optional server name extras, and a disconnect intent with no extras. The two differ by their
 * action strings.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;

import com.drarirel.app.vpn.XrayVpnService;

public final class XrayVpnIntents {

    /**
     * Always carries libsingbox.so and port 10810. The server name is added only when it is
     * non-null and not blank.
     */
    public static Intent createConnectIntent(Context context, String serverName) {
        Intent intent = new Intent(context, XrayVpnService.class);
        intent.setAction("com.drarirel.app.vpn.xray.CONNECT");
        intent.putExtra("com.drarirel.app.vpn.extra.SOCKS_BINARY", "libsingbox.so");
        // The port is stored as an int extra, so a reader has to fetch it with an int getter to
        // get it back.
        intent.putExtra("com.drarirel.app.vpn.extra.SOCKS_PORT", 10810);
        // isBlank also treats whitespace, such as three spaces, as blank, so no name extra is
        // added.
        if (serverName != null && !StringsKt.isBlank(serverName)) {
            intent.putExtra("com.drarirel.app.vpn.extra.SERVER_NAME", serverName);
        }
        return intent;
    }

    public static Intent createDisconnectIntent(Context context) {
        // A null context is rejected with an exception before any intent is built.
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent(context, XrayVpnService.class);
        intent.setAction("com.drarirel.app.vpn.xray.DISCONNECT");
        return intent;
    }
}
