package app.di;

import J.U_2;
import J.d_2;
import J4.a_2;

public final class WelcomeStepAction implements a_2 {
    public final boolean isWelcome;

    @Override
    public final Object c()  {
        // Starting step is "welcome" when the flag is set, otherwise "done".
        return d_2.J(this.isWelcome ? "welcome" : "done", U_2.l);
    }

    public WelcomeStepAction(boolean isWelcome)  {
        this.isWelcome = isWelcome;
    }
}
