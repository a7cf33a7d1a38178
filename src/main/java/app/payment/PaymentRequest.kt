package app.payment

/** A payment to create: the package bought for the device slot, with the slot's token. */
data class PaymentRequest(val packageId: String, val slotId: Int, val slotToken: String)
