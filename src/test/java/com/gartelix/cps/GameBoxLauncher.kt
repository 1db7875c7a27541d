/*
 * Works as a launcher rather than a check. The rule starts the real MainActivity, and the test
 * waits until the view model has rows, optionally enters a customer code from a system property
 * and confirms it. It then prints every text on screen and saves a PNG screenshot, asserting
 * nothing beyond the wait succeeding within 15 seconds.
 */
package com.gartelix.cps

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.gartelix.cps.ui.GameBoxViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * 启动入口：在 Robolectric（本应用在这里的宿主）里创建真实的 MainActivity，
 * 等它加载完游戏列表，打印屏幕上的文字，并把截图写到 target/gamebox.png。
 * 后端地址取系统属性 gamebox.backend / gamebox.rebate，客户码取 gamebox.customer（见 README）。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
class GameBoxLauncher {
    /**
     * createAndroidComposeRule launches MainActivity before start runs, so the activity and its
     * view model already exist.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // 等后端配置拉取（或失败回退）完成、列表出现
        compose.waitUntil(15_000) { ViewModelProvider(compose.activity)[GameBoxViewModel::class.java].rows.value.isNotEmpty() }
        // 像用户一样填入客户码并确认（系统属性 gamebox.customer），应用随即上报
        System.getProperty("gamebox.customer")?.let { code ->
            compose.onNode(hasText("客户码") and hasSetTextAction()).performTextReplacement(code)
            // The code is entered only when gamebox.customer is set; otherwise the screen is
            // captured as loaded.
            compose.onNodeWithText("确认客户").performClick()
        }
        // The sleep leaves time for work started by the confirmation before the screen is read.
        Thread.sleep(1_000)
        compose.waitForIdle()
        // Reading the unmerged tree prints each Text node separately instead of merging texts into
        // their parent buttons and cards.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            println(node.config[SemanticsProperties.Text].joinToString(" "))
        }
        val window = compose.activity.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy delivers the copy on the main looper, so the looper is idled next, before the
        // bitmap is compressed.
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The relative path resolves against the working directory of the test process.
        val out = File("target/gamebox.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：${out.absolutePath}")
    }
}
