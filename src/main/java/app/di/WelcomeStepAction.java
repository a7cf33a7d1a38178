/*
 * Creates a new step state that starts at "welcome" when isWelcome is true and at "done"
 * otherwise. Each call returns a separate holder that uses structural equality.
 */
package app.di;

import androidx.compose.runtime.SnapshotStateKt;
import kotlin.jvm.functions.Function0;


public final class WelcomeStepAction implements Function0 {
    public final boolean isWelcome;

    @Override
    public final Object invoke() {
        return SnapshotStateKt.mutableStateOf(this.isWelcome ? "welcome" : "done", SnapshotStateKt.structuralEqualityPolicy());
    }

    public WelcomeStepAction(boolean isWelcome)  {
        this.isWelcome = isWelcome;
    }
}
