/*
 * Drives MainActivity through its Compose controls under Robolectric and checks what the screens
 * produce: started Intents, the clipboard, toasts, AuthStore values, written files and the
 * connection state read from DrariRelService. BackendRule is the outer rule of the chain, so it is
 * set up before the compose rule launches the activity and is torn down after it. The connection
 * state is set through DrariRelService's companion, not through an instance, so it outlives a
 * single activity; resetService forces it back to Disconnected before each test. resetService also
 * empties the queue of started activities, so started() sees only what the current test fired.
 */
package com.drarirel.app

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.connect.AuthStore
import app.vpn.ConnectionState
import app.vpn.VpnProtocol
import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.ServiceSystem
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/** The home, account, profile and settings screens, driven by their controls against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The order is load-bearing: the backend rule wraps the compose rule, so the backend is up
     * before MainActivity is created and is stopped only after the activity's rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * The application context whose shadow records started activities and services, and which
     * gives the clipboard, notification manager and files directory.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun resetService() {
        // Later steps flip this shared state by hand to make the home button show its connecting
        // or connected label, so each test starts from Disconnected.
        DrariRelService.updateState(ConnectionState.Disconnected)
        // nextStartedActivity removes one entry per call; looping until it returns null empties
        // the queue.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /**
     * performScrollTo lets controls below the visible part of a scrolling screen be clicked;
     * onNodeWithText fails unless exactly one node carries the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits up to 5000 ms for the text, for results that arrive after a backend call.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 5_000)

    /** The next started activity: a chooser's inner SEND intent, else the intent itself. */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity?.let {
        // Share actions are wrapped in a chooser, so the inner SEND intent is returned to let
        // tests read EXTRA_TEXT directly; each call consumes one queued activity, so two calls
        // read two different intents.
        if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else it
    }

    @Test
    fun connectButtonAsksConsentConnectsAndStops() {
        // No consent yet: the button asks for it and nothing connects.
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        // A non-null prepare result means the app still needs VPN consent, so the click must
        // launch that intent instead of connecting.
        click("Подключить")
        compose.waitForIdle()
        assertEquals("test.VPN_CONSENT", started()?.action)
        // The refusal message is absent, so no connect attempt ran while consent was missing.
        compose.onNodeWithText("Для подключения нужна активная подписка").assertDoesNotExist()

        // With consent the connect runs; the unpaid account is refused.
        ShadowVpnService.setPrepareResult(null)
        click("Подключить")
        // With consent the attempt reaches the backend, whose answer for this unpaid account
        // arrives asynchronously, hence the wait.
        waitFor("Для подключения нужна активная подписка")

        // Setting Connecting by hand makes the button show «Отмена»; cancelling must return the
        // state to Disconnected and clear the earlier refusal message.
        DrariRelService.updateState(ConnectionState.Connecting)
        click("Отмена")
        compose.waitForIdle()
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
        compose.onNodeWithText("Для подключения нужна активная подписка").assertDoesNotExist()

        // Connected makes the button read «Отключить»; once it is clicked the button turns back to
        // «Подключить», and the state is Disconnected.
        DrariRelService.updateState(ConnectionState.Connected)
        click("Отключить")
        waitFor("Подключить")
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
    }

    @Test
    fun onboardingMakesTheAccountIdThatIsCopiedSharedAndRecovered() {
        // The same AuthStore the screens write to, taken from the activity's component and cast,
        // so the test can read the id, token and prefs the onboarding stores.
        val store = compose.activity.component.authStoreProvider.get() as AuthStore
        click("Аккаунт")
        click("У меня есть ID")
        // Typing "123" on the existing-ID path and then going back without submitting must not
        // keep that value: «Начать» still creates a new account.
        compose.onNode(hasSetTextAction()).performTextInput("123")
        compose.onNodeWithText("123").assertExists()
        click("Назад")
        click("Начать")
        val id = store.publicId!!
        // The generated public id is exactly twelve decimal digits.
        assertTrue(id.matches(Regex("\\d{12}")))
        // Finishing onboarding sets both preference flags and stores an access token.
        assertTrue(store.prefs.getBoolean("onboarding_done", false) && store.prefs.getBoolean("id_saved_confirmed", false))
        assertTrue(store.accessToken != null)
        compose.onNodeWithText("Ваш ID: $id").assertExists()
        click("Готово")

        click("Скопировать ID аккаунта")
        // The clipboard's first item holds exactly the id, and the latest toast confirms the copy.
        assertEquals(id, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Готово", ShadowToast.getTextOfLatestToast())

        click("Пригласить друга")
        val invite = started()!!
        assertEquals(Intent.ACTION_SEND, invite.action)
        // The invite text embeds the same id that onboarding created.
        assertEquals("Example Connect: мой код приглашения $id. Новости: https://t.me/example_channel", invite.getStringExtra(Intent.EXTRA_TEXT))

        click("Профиль")
        click("Обновить")
        // A recovery code is three groups of four uppercase hexadecimal digits joined by hyphens,
        // such as 0A1B-2C3D-4E5F.
        val recovery = Regex("Код восстановления: [0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}")
        // A node's Text property is a list, so every entry is matched against the pattern; the
        // wait covers the asynchronous refresh and gives up after 5000 ms.
        compose.waitUntilAtLeastOneExists(SemanticsMatcher("recovery id") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { recovery.matches(it.text) } }, 5_000)
    }

    @Test
    fun inviteCarriesTheIdMadeOnTheSameScreen() {
        // Without any onboarding, copying the id on the home screen already makes one, and the
        // invite sent next carries that same id.
        click("Скопировать ID аккаунта")
        val id = (compose.activity.component.authStoreProvider.get() as AuthStore).publicId!!
        click("Пригласить друга")
        assertEquals("Example Connect: мой код приглашения $id. Новости: https://t.me/example_channel", started()!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun linksDialogNoticeAndProfileLists() {
        click("Поддержка")
        // Comparing a pair checks the VIEW action and the support URL in one assertion.
        started()!!.let { assertEquals(Intent.ACTION_VIEW to "https://primary.example/support", it.action to it.dataString) }

        click("О приложении")
        compose.onNodeWithText("DrariRel").assertExists()
        // Once the dialog is open the label occurs more than once, and the last match is clicked.
        compose.onAllNodesWithText("Поддержка").onLast().performClick()
        assertEquals("https://primary.example/support", started()?.dataString)
        compose.onAllNodesWithText("Страница загрузки").onLast().performClick()
        assertEquals("https://primary.example/download", started()?.dataString)
        // Pressing back on Robolectric's latest dialog dismisses it; its title text must then be
        // gone.
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.onNodeWithText("DrariRel").assertDoesNotExist()

        // The first «Закрыть» closes the notice whose traffic text is checked next.
        compose.onAllNodesWithText("Закрыть").onFirst().performClick()
        compose.onNodeWithText("Подключение защищает весь трафик устройства").assertDoesNotExist()

        click("Профиль")
        click("Поделиться номером")
        // With the phone field empty, sharing starts no activity.
        assertNull(started())
        compose.onNodeWithText("Телефон").performTextInput("+992 900 00 00 00")
        click("Поделиться номером")
        // After a number is typed, the share intent carries it in EXTRA_TEXT.
        assertEquals("Мой номер: +992 900 00 00 00", started()?.getStringExtra(Intent.EXTRA_TEXT))

        click("Фильтр: All")
        // The filter label is unchanged after the click.
        compose.onNodeWithText("Фильтр: All").assertExists()
        click("Серверы")
        // After each of these clicks the label is found on two nodes instead of one.
        assertEquals(2, compose.onAllNodesWithText("Серверы").fetchSemanticsNodes().size)
        click("Все настройки")
        assertEquals(2, compose.onAllNodesWithText("Все настройки").fetchSemanticsNodes().size)
    }

    @Test
    fun ownConfigIsWrittenAndConnectsTheService() {
        click("Настройки")
        // A minimal config text; it must reach files/wg/somon.conf unchanged, byte for byte.
        val config = "[Interface]\nPrivateKey = dGVzdA==\nJc = 4\nJmin = 40\nJmax = 70\nS1 = 52\nS2 = 16\nH1 = 1\nH2 = 2\nH3 = 3\nH4 = 4\n[Peer]\nPublicKey = dGVzdA==\n"
        compose.onNode(hasSetTextAction()).performTextInput(config)
        click("Подключить по конфигурации")
        assertEquals(config, File(app.filesDir, "wg/somon.conf").readText())
        // peek reads the queued service intent without removing it.
        val service = shadowOf(app).peekNextStartedService()
        assertEquals(DrariRelService.ACTION_CONNECT, service.action)
        assertEquals(DrariRelService::class.java.name, service.component?.className)
        assertEquals("Своя конфигурация", service.getStringExtra(DrariRelService.EXTRA_SERVER_NAME))
        // After this connect, the service's protocol flow reads AmneziaWG.
        assertEquals(VpnProtocol.AmneziaWG, DrariRelService.protocol.value)
        compose.onNodeWithText("Своя конфигурация").assertExists()

        // Connected, the home «Отключить» takes the service's own tunnel down as well.
        val system = ServiceSystem()
        // Polls every 10 ms until the service reports Connected; withTimeout throws after 5000 ms.
        system.run { withTimeout(5_000) { while (DrariRelService.connectionState.value != ConnectionState.Connected) delay(10) } }
        val own = system.service(DrariRelService::class.java)
        click("Главная")
        click("Отключить")
        // The home disconnect must make that same service instance stop itself, which is awaited
        // under the same 5000 ms limit.
        system.run { withTimeout(5_000) { while (!shadowOf(own).isStoppedBySelf) delay(10) } }
        system.destroy()
        assertFalse(own.tunnelActive)
        // After the service is destroyed no notification with id 1001 is still active, its tunnel
        // is down and the state is Disconnected.
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.activeNotifications.none { it.id == 1001 })
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
    }
}
