package app.billing

/** A message about a payment, shown when the user opens it. */
data class PaymentMessage(@JvmField val text: String?)

/** A plan the user can pick. */
data class PlanOption(val plan: String)

/** The offer to buy more device slots. */
data class BuyOption(val packageId: String, val price: String?)
