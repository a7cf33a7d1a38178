package vpncore

/** VK_ONLY when the account may use nothing but VK TURN; DEFAULT otherwise. */
enum class ConnectPlan { VK_ONLY, DEFAULT }
