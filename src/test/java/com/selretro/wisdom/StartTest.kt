/*
 * Checks that launching StartActivity ends on SplashActivity, then waits until the latest dialog
 * is showing and asserts that its window holds some text, using the collected texts as the failure
 * message.
 */
package com.selretro.wisdom

import com.selretro.wisdom.ui.SplashActivity
import com.selretro.wisdom.ui.login.StartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun firstLaunchShowsTheServiceNoticeOverTheSplash() {
        val splash = follow(launch(StartActivity::class.java))
        assertEquals(SplashActivity::class.java, splash.javaClass)
        waitFor("the service notice") { latestDialog()?.isShowing == true }
        assertTrue(texts(latestDialog()!!.window!!.decorView).toString(), texts(latestDialog()!!.window!!.decorView).isNotEmpty())
    }
}
