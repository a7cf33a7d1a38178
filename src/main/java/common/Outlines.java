package common;

/** Small helpers shared by the hand-written equals/hashCode/toString bodies. */
public final class Outlines {
    private Outlines() {
    }

    /** One step of a 31-based hash over a long field. */
    public static int mixLong(int acc, int mul, long value) {
        return (acc + Long.hashCode(value)) * mul;
    }

    /** One step of a 31-based hash over a boolean field. */
    public static int mixBoolean(int acc, int mul, boolean value) {
        return (acc + Boolean.hashCode(value)) * mul;
    }

    /** One step of a 31-based hash over a non-null object field. */
    public static int mixHash(int acc, Object value, int mul) {
        return (acc + value.hashCode()) * mul;
    }

    /** Appends the last field and the closing text, and returns the whole string. */
    public static String appendClosing(StringBuilder sb, String value, String close) {
        sb.append(value);
        sb.append(close);
        return sb.toString();
    }

    public static void append4(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }
}
