/*
 * Hosts Compose content inside an Android Window as a view. Content runs the composable lambda
 * held in contentState, so replacing that state's value recomposes the view with new content. When
 * platformLayout is false, measuring is capped at the screen size and each layout pass resizes the
 * window to the first child's measured size. When it is true, both measuring and layout fall back
 * to the base view's behavior. shouldCreateComposition decides whether composition starts on
 * attach.
 */
package app.dialog;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.ui.platform.AbstractComposeView;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.view.View;
import android.view.Window;

public final class DialogLayout extends AbstractComposeView {
    public final Window window;
    /**
     * Holds a Function2 that takes a Composer and an int. Under structural equality, setting a
     * value equal to the current one does not invalidate readers.
     */
    public final MutableState contentState;
    public boolean platformLayout;
    /**
     * Returned from getShouldCreateCompositionOnAttachedToWindow. As a Java boolean field it
     * starts false, so composition is not created on attach until this is set.
     */
    public boolean shouldCreateComposition;

    public DialogLayout(Context context, Window window) {
        super(context);

        this.window = window;
        this.contentState = SnapshotStateKt.mutableStateOf(DialogContentDefaults.initialContent, SnapshotStateKt.structuralEqualityPolicy());
    }

    @Override
    public final void Content(Composer composer, int changed) {
        int dirty;
        composer = composer.startRestartGroup(1735448596);
        // Bits 1-2 of changed are unset, so they are filled from composer.changedInstance(this): 4 when true, 2
        // otherwise. For example, changed=0 with changedInstance false gives dirty=2, and (2&3)==2 allows the skip
        // below.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changedInstance(this) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Skips only when the dirty bits mark this instance unchanged and the composer allows
        // skipping; otherwise the stored content runs with changed flags 0.
        if ((dirty & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            ((Function2) this.contentState.getValue()).invoke(composer, 0);
        }

        // The restarter gets the original changed, not dirty.
        ScopeUpdateScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.updateScope(new DialogContentRestarter(changed, 0, this));
        }
    }

    @Override
    public final void internalOnLayout$ui(boolean changed, int left, int top, int right, int bottom) {
        super.internalOnLayout$ui(changed, left, top, right, bottom);
        if (!this.platformLayout) {
            // Size the window to wrap the measured content
            View child = getChildAt(0);
            // With no child yet, the window keeps its current size.
            if (child == null) {
                return;
            }
            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            this.window.setLayout(measuredWidth, measuredHeight);
        }
    }

    @Override
    public final void internalOnMeasure$ui(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.platformLayout) {
            super.internalOnMeasure$ui(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measure against the screen size in pixels, at most
            float density = getContext().getResources().getDisplayMetrics().density;
            // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so content may be smaller than the screen
            // but never larger. For example, 411 dp at density 2.625 gives 1078.875, which rounds
            // to a 1079 px width limit.
            super.internalOnMeasure$ui(
                    View.MeasureSpec.makeMeasureSpec(Math.round(getContext().getResources().getConfiguration().screenWidthDp * density), Integer.MIN_VALUE),
                    View.MeasureSpec.makeMeasureSpec(Math.round(getContext().getResources().getConfiguration().screenHeightDp * density), Integer.MIN_VALUE));
        }
    }

    @Override
    protected final boolean getShouldCreateCompositionOnAttachedToWindow() {
        return this.shouldCreateComposition;
    }
}
