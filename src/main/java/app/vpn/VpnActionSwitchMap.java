package app.vpn;

public abstract class VpnActionSwitchMap {
    // Switch case numbers indexed by ConnectionState ordinal
    public static final int[] $EnumSwitchMapping$0;

    static {
        // The array is sized by ConnectionState.values(). Ordinals not set below stay 0, which no case
        // number uses.
        int[] mapping = new int[ConnectionState.values().length];
        try {
            // Ordinal 2 maps to case 1, ordinal 1 to case 2, and ordinal 0 to case 4.
            mapping[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[0] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[4] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
