package app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import app.api.SomonApiClient
import app.vpn.VpnConnectionManager

// Screens the DI graph builds view models for; nothing reads them yet.

/** The terms screen. */
class TermsViewModel : ViewModel()

/** The trial-ended screen. */
class TrialEndedViewModel(context: Context, apiClient: SomonApiClient) : ViewModel()

/** The status screen. */
class StatusViewModel(context: Context, apiClient: SomonApiClient, vpnConnectionManager: VpnConnectionManager) : ViewModel()
