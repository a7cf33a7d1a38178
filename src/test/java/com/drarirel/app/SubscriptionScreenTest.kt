package com.drarirel.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.connect.AuthStore
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The subscription screen: refresh, plan choice and payment against a stand-in that makes accounts paid. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    private val backend = BackendRule(paid = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 5_000)

    @Test
    fun refreshPlanAndPayment() {
        click("Подписка")
        compose.onNodeWithText("Подписка: None").assertExists()
        // Without an account the refresh fails; with one it brings the paid state.
        click("Обновить")
        waitFor("Не удалось обновить подписку")
        (compose.activity.component.authStoreProvider.get() as AuthStore).setAccessToken("token-1")
        click("Обновить")
        waitFor("Подписка: Active")
        compose.onNodeWithText("Не удалось обновить подписку").assertDoesNotExist()

        click("monthly")
        compose.onNodeWithText("Тариф: monthly").assertExists()
        click("Купить")
        waitFor("Страница оплаты: http://127.0.0.1/pay/p-1")
        click("Подробнее")
        compose.onNodeWithText("http://127.0.0.1/pay/p-1").assertExists()

        // A second payment for the same package and slot is refused by the stand-in.
        click("Назад")
        click("monthly")
        click("Переход к оплате…")
        waitFor("Не удалось создать платёж")
    }
}
