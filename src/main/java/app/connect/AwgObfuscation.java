/*
 * Immutable value holder for eleven numeric settings, seven ints and four longs. It compares,
 * hashes and prints by value, so two instances built from the same numbers behave as one.
 */
package app.connect;

public final class AwgObfuscation {
    public final int jc;
    public final int jmin;
    public final int jmax;
    public final int s1;
    public final int s2;
    public final int s3;
    public final int s4;
    public final long h1;
    public final long h2;
    public final long h3;
    public final long h4;

    public AwgObfuscation(int jc, int jmin, int jmax, int s1, int s2, int s3, int s4, long h1, long h2, long h3, long h4) {
        this.jc = jc;
        this.jmin = jmin;
        this.jmax = jmax;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.s4 = s4;
        this.h1 = h1;
        this.h2 = h2;
        this.h3 = h3;
        this.h4 = h4;
    }

    /**
     * Two instances are equal only when all eleven fields match. This lets instances serve as map
     * keys or be compared to detect a change of settings.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AwgObfuscation)) {
            return false;
        }
        AwgObfuscation awgObfuscation = (AwgObfuscation) obj;
        return this.jc == awgObfuscation.jc && this.jmin == awgObfuscation.jmin && this.jmax == awgObfuscation.jmax && this.s1 == awgObfuscation.s1 && this.s2 == awgObfuscation.s2 && this.s3 == awgObfuscation.s3 && this.s4 == awgObfuscation.s4 && this.h1 == awgObfuscation.h1 && this.h2 == awgObfuscation.h2 && this.h3 == awgObfuscation.h3 && this.h4 == awgObfuscation.h4;
    }

    /**
     * Folds the fields in declaration order with multiplier 31, and Long.hashCode mixes the high
     * and low 32 bits of each long. Equal objects always give equal hashes because equals and
     * hashCode use the same eleven fields.
     */
    public final int hashCode() {
        int result = Integer.hashCode(this.jc) * 31;
        result = (result + Integer.hashCode(this.jmin)) * 31;
        result = (result + Integer.hashCode(this.jmax)) * 31;
        result = (result + Integer.hashCode(this.s1)) * 31;
        result = (result + Integer.hashCode(this.s2)) * 31;
        result = (result + Integer.hashCode(this.s3)) * 31;
        result = (result + Integer.hashCode(this.s4)) * 31;
        result = (result + Long.hashCode(this.h1)) * 31;
        result = (result + Long.hashCode(this.h2)) * 31;
        result = (result + Long.hashCode(this.h3)) * 31;
        return Long.hashCode(this.h4) + result;
    }

    /**
     * Prints every field by name, in declaration order.
     */
    public final String toString() {
        return "AwgObfuscation(jc=" + this.jc + ", jmin=" + this.jmin + ", jmax=" + this.jmax + ", s1=" + this.s1 + ", s2=" + this.s2 + ", s3=" + this.s3 + ", s4=" + this.s4 + ", h1=" + this.h1 + ", h2=" + this.h2 + ", h3=" + this.h3 + ", h4=" + this.h4 + ")";
    }
}
