/*
 * A no-argument function whose invoke always returns null; NONE is a ready-made shared instance.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

public final class NullSupplier implements Function0 {
    public static final NullSupplier NONE = new NullSupplier();

    @Override
    public final Object invoke() {
        return null;
    }
}
