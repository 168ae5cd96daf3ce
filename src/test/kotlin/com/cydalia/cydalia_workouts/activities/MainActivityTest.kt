/*
 * Starts MainActivity through DartSide and checks that a call on "flutter.native/none" is answered
 * NotImplemented; no reply within call's timeout fails with AssertionError.
 */
package com.cydalia.cydalia_workouts.activities

import dartside.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun aChannelThatNothingServesAnswersNotImplemented() {
        val dart = DartSide()
        assertEquals(DartSide.Reply.NotImplemented, dart.call("flutter.native/none", "anything"))
    }
}
