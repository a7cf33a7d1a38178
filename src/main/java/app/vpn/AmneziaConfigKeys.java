/*
 * Holds two fixed key sets: amneziaKeys with twenty keys and amneziaInterfaceKeys with a nine-key
 * subset of them. The static block builds a further seven-key set at class load.
 */
package app.vpn;

import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class AmneziaConfigKeys {
    public static final Set amneziaKeys = SetsKt.setOf(new String[]{"jc", "jmin", "jmax", "j1", "j2", "j3", "itime", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5"});
    public static final Set amneziaInterfaceKeys = SetsKt.setOf(new String[]{"jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4"});

    static {
        SetsKt.setOf(new String[]{"s3", "s4", "i1", "i2", "i3", "i4", "i5"});
    }
}
