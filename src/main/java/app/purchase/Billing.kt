package app.purchase

import android.content.Context
import app.api.SomonApiClient

// Store billing. The app never calls store billing itself; the DI graph builds these and hands them on.

/** The store billing client holder; built by the DI graph and handed on (the app never calls store billing). */
class BillingClientWrapper(context: Context)

/** Store purchases of the plans screen; built by the DI graph and handed on. */
class SubscriptionRepository(context: Context)

/** Joins store purchases and the billing client; built by the DI graph and handed on. */
class BillingRepository(subscriptionRepository: SubscriptionRepository, billingClientWrapper: BillingClientWrapper)

/** Store billing for the connection manager; built by the DI graph and handed on. */
class BillingManager(billingRepository: BillingRepository)

/** Checks store purchases with the backend; built by the DI graph and handed on. */
class SubscriptionVerifier(apiClient: SomonApiClient, subscriptionRepository: SubscriptionRepository)
