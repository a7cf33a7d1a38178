package app.di;

/** The pages of the subscription flow. */
public enum SubscriptionPage {
    PLANS,
    PAYMENT,
    MONTHLY,
    QUARTERLY
}
