/*
 * Value holder for one devices card: a count and a limit, the row and slot lists, a buy option and
 * an extend flag. equals, hashCode and toString are computed over all six fields.
 */
package app.billing;

import java.util.ArrayList;

public final class DevicesCardUi {
    public final int count;
    public final int limit;
    /**
     * The lists are stored as passed, not copied, so later changes to them change equality and
     * hash.
     */
    public final ArrayList rows;
    public final ArrayList slots;
    public final BuyOption buy;
    public final boolean canExtend;

    public DevicesCardUi(int count, int limit, ArrayList rows, ArrayList slots, BuyOption buy, boolean canExtend) {
        this.count = count;
        this.limit = limit;
        this.rows = rows;
        this.slots = slots;
        this.buy = buy;
        this.canExtend = canExtend;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DevicesCardUi)) {
            return false;
        }
        DevicesCardUi o = (DevicesCardUi) other;
        if (count != o.count) return false;
        if (limit != o.limit) return false;
        // ArrayList equality goes element by element in order, so the same rows reordered compare
        // unequal; rows, slots and buy must be non-null for equals and hashCode.
        if (!rows.equals(o.rows)) return false;
        if (!slots.equals(o.slots)) return false;
        if (!buy.equals(o.buy)) return false;
        if (canExtend != o.canExtend) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // For count 2 and limit 5 the hash is 31 * 2 + 5 = 67 before the lists are mixed in.
        int result = Integer.hashCode(count);
        result = 31 * result + Integer.hashCode(limit);
        result = 31 * result + rows.hashCode();
        result = 31 * result + slots.hashCode();
        result = 31 * result + buy.hashCode();
        result = 31 * result + Boolean.hashCode(canExtend);
        return result;
    }

    @Override
    public final String toString() {
        return "DevicesCardUi(count=" + count + ", limit=" + limit + ", rows=" + rows + ", slots=" + slots + ", buy=" + buy + ", canExtend=" + canExtend + ")";
    }
}
