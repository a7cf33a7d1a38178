package app.plans

import androidx.lifecycle.ViewModel
import android.content.Context
import app.purchase.BillingClientWrapper
import app.purchase.SubscriptionRepository

/** The store plans screen; built by the DI graph, nothing reads it yet. */
class PlansViewModel(context: Context, subscriptionRepository: SubscriptionRepository, billingClientWrapper: BillingClientWrapper) : ViewModel()
