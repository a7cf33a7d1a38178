package app.di;

import J4.a_2;
import U4.z_2;
import v4.o_2;

import com.drarirel.app.MainActivity;

import app.release.ReleaseInfo;

/**
 * Zero-argument action that launches one update task for the given release on the scope. Kind 0
 * installs, and any other kind dismisses.
 */
public final class LaunchTask implements a_2 {
    public final int kind;
    public final Z4.e_2 scope;
    public final MainActivity activity;
    public final ReleaseInfo state;

    @Override
    public final Object c() {
        switch (kind){
            case 0: {
                Z4.e_2 launchScope = this.scope;
                MainActivity mainActivity = this.activity;
                ReleaseInfo releaseInfo = state;

                z_2.u(launchScope, null, 0, new UpdateInstallTask(mainActivity, releaseInfo, null), 3);
                return o_2.a;
            }
            default: {
                Z4.e_2 launchScope = this.scope;
                MainActivity mainActivity = this.activity;
                ReleaseInfo releaseInfo = this.state;

                z_2.u(launchScope, null, 0, new UpdateDismissTask(mainActivity, releaseInfo, null), 3);
                return o_2.a;
            }
        }
    }

    /**
     * The third argument is the release info, and it is kept in the field named state.
     */
    public LaunchTask(Z4.e_2 scope, MainActivity activity, ReleaseInfo callback, int n)
    {
        this.kind = n;
        this.scope = scope;
        this.activity = activity;
        this.state = callback;
    }
}
