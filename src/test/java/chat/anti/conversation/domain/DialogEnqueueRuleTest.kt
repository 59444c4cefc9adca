/*
 * Tests DialogEnqueueRule under Robolectric's controlled clock. One test advances the shadow
 * system clock between calls to a Debounce rule. The other combines rules with + and uses a spy
 * rule to see both the result and whether the second rule was asked.
 */
package chat.anti.conversation.domain

import chat.anti.conversation.model.DialogType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Instrumenting the domain package lets Robolectric's shadow clock serve the rule's time reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["chat.anti.conversation.domain"])
class DialogEnqueueRuleTest {

    @Test
    fun debounceRestartsItsWindowOnEveryCheck() {
        val rule = DialogEnqueueRule.Debounce(1.seconds)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // the emulated clock starts near zero
        assertTrue(rule allows null)
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        assertFalse(rule allows null)
        ShadowSystemClock.advanceBy(Duration.ofMillis(700))
        // At 1.2 s after the allowed check it still refuses: the refused check at 0.5 s restarted
        // the window, so only 0.7 s have passed since then.
        assertFalse(rule allows null)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        // Now 1.0 s has passed since the last check at 2.2 s, which fills the one-second window.
        assertTrue(rule allows null)
    }

    @Test
    fun combinedRulesNeedBothAndStopAtTheFirstRefusal() {
        var asked = false
        val spy = DialogEnqueueRule { asked = true; true }
        val type = DialogType.values().first()

        // noActiveDialog refuses a non-null type and the spy is never asked, so + stops at the
        // first refusal.
        assertFalse((DialogEnqueueRule.noActiveDialog + spy) allows type)
        assertFalse(asked)
        assertTrue((DialogEnqueueRule.noActiveDialog + spy) allows null)
        assertTrue(asked)
        assertFalse((spy + DialogEnqueueRule { false }) allows null)
    }
}
