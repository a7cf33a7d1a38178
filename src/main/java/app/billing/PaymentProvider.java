package app.billing;

/**
 * Available payment providers.
 */
public enum PaymentProvider {
    /**
     * Declaration order fixes ordinal(): PLATEGA is 0 and PLAY is 1.
     */
    PLATEGA,
    PLAY
}
