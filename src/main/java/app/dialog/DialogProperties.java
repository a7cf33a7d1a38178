/*
 * Holds immutable dialog behavior flags built from a bit mask. Equality compares all three flags,
 * and the hash also mixes in SecureFlagPolicy.Inherit and a constant true.
 */
package app.dialog;

import androidx.compose.ui.window.SecureFlagPolicy;

import common.Outlines;

public final class DialogProperties {
    public final boolean dismissOnBackPress;
    public final boolean dismissOnClickOutside;
    public final boolean usePlatformDefaultWidth;

    public DialogProperties(int mask, boolean dismissOnBackPress) {
        // Bit 1 forces dismissOnBackPress to true whatever the argument is, while bit 2 alone
        // decides click-outside. For example, mask 2 with false gives backPress false and
        // clickOutside true.
        boolean backPress = (mask & 1) == 0 ? dismissOnBackPress : true;
        boolean clickOutside = (mask & 2) != 0;
        this.dismissOnBackPress = backPress;
        this.dismissOnClickOutside = clickOutside;
        this.usePlatformDefaultWidth = true;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DialogProperties)) {
            return false;
        }
        DialogProperties dialogProperties = (DialogProperties) other;
        return this.dismissOnBackPress == dialogProperties.dismissOnBackPress && this.dismissOnClickOutside == dialogProperties.dismissOnClickOutside && this.usePlatformDefaultWidth == dialogProperties.usePlatformDefaultWidth;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(true) + Outlines.mixBoolean((Outlines.mixBoolean(Boolean.hashCode(this.dismissOnBackPress) * 31, 31, this.dismissOnClickOutside) + SecureFlagPolicy.Inherit.hashCode()) * 31, 31, this.usePlatformDefaultWidth);
    }
}
