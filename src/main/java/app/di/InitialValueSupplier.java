package app.di;

import J.U_2;
import J.d_2;
import J4.a_2;
import v4.o_2;

import app.filter.ListFilter;

/**
 * Supplies the starting value for one piece of state, chosen by kind. Every kind except 12 wraps
 * its value the same way, through d_2.J with U_2.l.
 */
public final class InitialValueSupplier implements a_2 {
    public final int kind;

    @Override
    public final Object c() {
        // Any kind outside 0 to 28, negative ones included, falls to the default and starts as
        // false, so an unknown kind never throws here.
        switch (kind){
            case 0: return d_2.J(null, U_2.l);
            case 1: return d_2.J(null, U_2.l);
            case 2: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 3: return d_2.J("", U_2.l);
            case 4: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 5: return d_2.J(SubscriptionPage.PLANS, U_2.l);
            case 6: return d_2.J(null, U_2.l);
            case 7: return d_2.J(null, U_2.l);
            case 8: return d_2.J(null, U_2.l);
            case 9: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 10: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 11: return d_2.J(Boolean.valueOf(false), U_2.l);
            // Kind 12 is the one branch that returns o_2.a itself instead of a wrapped value.
            case 12: return o_2.a;
            case 13: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 14: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 15: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 16: return d_2.J(ListFilter.All, U_2.l);
            case 17: return d_2.J("", U_2.l);
            case 18: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 19: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 20: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 21: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 22: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 23: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 24: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 25: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 26: return d_2.J(Boolean.valueOf(false), U_2.l);
            case 27: return d_2.J(null, U_2.l);
            case 28: return d_2.J(null, U_2.l);
            default: return d_2.J(Boolean.valueOf(false), U_2.l);
        }
    }
    public InitialValueSupplier(int kind) {
        this.kind = kind;
    }
}
