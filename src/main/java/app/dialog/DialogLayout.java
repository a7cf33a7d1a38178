package app.dialog;

import J.U_2;
import J.h0_2;
import J.r0;

import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Dialog content view. When platformLayout is false, it measures against the screen size and then
 * resizes the window to fit its first child.
 */
public final class DialogLayout extends v0.a_2 {
    public final Window window;
    public final h0_2 contentState;
    public boolean platformLayout;
    public boolean shouldCreateComposition;

    public DialogLayout(Context context, Window window) {
        super(context);

        this.window = window;
        this.contentState = J.d_2.J(DialogContentDefaults.initialContent, U_2.l);
    }

    @Override
    public final void a(int i, J.o_2 composer) {
        int dirty;
        composer.X(1735448596);
        // Bits 1-2 of i are unset, so they are filled from composer.h(this): 4 when true, 2
        // otherwise. For example, i=0 with h false gives dirty=2, and (2&3)==2 allows the skip
        // below.
        if ((i & 6) == 0) {
            dirty = i | (composer.h(this) ? 4 : 2);
        } else {
            dirty = i;
        }
        if ((dirty & 3) == 2 && composer.C()) {
            composer.Q();
        } else {
            ((J4.e_2) this.contentState.getValue()).j(composer, 0);
        }

        // The restarter gets the original i, not dirty.
        r0 scope = composer.u();
        if (scope != null) {
            scope.d = new DialogContentRestarter(i, 0, this);
        }
    }

    @Override
    public final void d(boolean changed, int left, int top, int right, int bottom) {
        super.d(changed, left, top, right, bottom);
        if (!this.platformLayout) {
            // Size the window to wrap the measured content
            View childAt = getChildAt(0);
            // With no child there is nothing to wrap, so the window keeps its size.
            if (childAt == null) {
                return;
            }
            int measuredWidth = childAt.getMeasuredWidth();
            int measuredHeight = childAt.getMeasuredHeight();
            this.window.setLayout(measuredWidth, measuredHeight);
        }
    }

    @Override
    public final void e(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.platformLayout) {
            super.e(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measure against the screen size in pixels, at most
            float density = getContext().getResources().getDisplayMetrics().density;
            // Integer.MIN_VALUE is MeasureSpec.AT_MOST. For example, 360 dp at density 3.0 caps
            // the width at 1080 px.
            super.e(
                    View.MeasureSpec.makeMeasureSpec(Math.round(getContext().getResources().getConfiguration().screenWidthDp * density), Integer.MIN_VALUE),
                    View.MeasureSpec.makeMeasureSpec(Math.round(getContext().getResources().getConfiguration().screenHeightDp * getContext().getResources().getDisplayMetrics().density), Integer.MIN_VALUE));
        }
    }

    @Override
    public final boolean getShouldCreateCompositionOnAttachedToWindow() {
        return this.shouldCreateComposition;
    }
}
