/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through ActivityScenario
 * and acts on the Compose tree through the empty compose rule, which works on whatever activity is
 * running. It reaches TunerViewModel through the activity's own view model store. The microphone
 * is replaced by a ShadowAudioRecord source, and a stored session is written with
 * RecordingSessionPersistence. A saved session must be written before launch, since the app
 * restores it at start; the tone source only has to exist before recording begins. Before each
 * test the view model factory singleton is cleared and free space is registered. After each test
 * every launched scenario is closed and the audio source removed.
 */
package com.soldavan.tunerpro.android

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.common.util.concurrent.Uninterruptibles
import com.soldavan.tuner.shared.model.DisplayMode
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tunerpro.android.data.RecordingSessionPersistence
import com.soldavan.tunerpro.android.ui.theme.PitchFlatMedium
import com.soldavan.tunerpro.android.ui.theme.PitchSharpMedium
import com.soldavan.tunerpro.android.ui.viewmodel.AppLanguage
import com.soldavan.tunerpro.android.ui.viewmodel.RecordedAudioFrame
import com.soldavan.tunerpro.android.ui.viewmodel.TunerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/** The jobs as a user runs them, through MainActivity; Robolectric stands in for microphone and speaker. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    /**
     * This rule starts no activity itself, so launch() decides when MainActivity opens and with
     * what permission.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun deviceWithRoom() {
        // Statics outlive a Robolectric test: the view model factory would keep the last test's
        // Application, and with it that test's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Gives the external files directory 1,000,000 blocks, 500,000 of them free and available,
        // so the app finds room to record. The no-room test undoes this with ShadowStatFs.reset.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!.path, 1_000_000, 500_000, 500_000)
    }

    /**
     * Holds every scenario launch() opens, including a relaunch within one test, so closeApp can
     * close them all.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeApp() {
        scenarios.forEach { it.close() }
        // Removes this test's tone so a later test's AudioRecord does not read it.
        ShadowAudioRecord.clearSource()
    }

    private fun launch(granted: Boolean = true): ActivityScenario<MainActivity> {
        // The grant must come before launch so the activity sees it at start. With false the
        // permission stays missing and the start shows the request screen.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios.add(it) }
    }

    private fun ActivityScenario<MainActivity>.viewModel(): TunerViewModel {
        lateinit var vm: TunerViewModel
        // onActivity runs the block on the main thread before it returns, so vm is set by the next
        // line. The provider uses the activity's store, so calls within one scenario yield one
        // instance.
        onActivity { vm = ViewModelProvider(it)[TunerViewModel::class.java] }
        return vm
    }

    /** Waits for the app's own threads; the main looper is run in between, as a device would. */
    private fun waitFor(timeoutMs: Long, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Runs what the app's threads posted to the main looper, so state they publish there is
        // visible before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * A label can match several nodes; the first match is the one clicked.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Feeds the microphone a violin-like tone (fundamental and five harmonics) whose frequency and
     * amplitude follow [tone] over the milliseconds since the first read; 0.4 is a bowed note close to
     * the phone. Each read blocks for [readMs], as a device's does, and an interrupt does not end it.
     */
    private fun feedMicrophone(readMs: Long = 20, tone: (elapsedMs: Long) -> Pair<Double, Double> = { 440.0 to 0.4 }) {
        // Kept across reads so the wave continues without a jump at each buffer boundary.
        var phase = 0.0
        var startedAt = -1L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The clock starts at the first read, so the tone schedule counts from when
                // recording actually reads, not from setSource.
                if (startedAt < 0) startedAt = System.currentTimeMillis()
                val (hz, amplitude) = tone(System.currentTimeMillis() - startedAt)
                for (i in 0 until sizeInShorts) {
                    // The phase step for a 44100 Hz rate: for 440 Hz it is about 0.0627 radians
                    // per sample.
                    phase += 2 * PI * hz / 44100
                    // Harmonic h gets amplitude/h. The factors 1/1 to 1/6 sum to 2.45, so at 0.4
                    // the peak stays within 0.98 of full 16-bit scale.
                    audioData[offsetInShorts + i] = ((1..6).sumOf { h -> amplitude / h * sin(h * phase) } * 32767).toInt().toShort()
                }
                // Holds the caller like a device read. The stop-and-restart test relies on the
                // stop landing while a read is still blocked.
                Uninterruptibles.sleepUninterruptibly(readMs, TimeUnit.MILLISECONDS)
                // Every read reports the full requested size.
                return sizeInShorts
            }
        })
    }

    /** A saved three-second session, as a Pro build leaves it; every build restores it at start. */
    private fun savedSession(points: List<PitchData> = (1 until 65).map { PitchData(it * 46L, 440.0, "A4", 0.0, 1.0) }) {
        // 65 frames of 2048 samples, 46 ms apart, about three seconds. A step of 0.06 radians per
        // sample at 44100 Hz is a sine near 421 Hz.
        val frames = List(65) { RecordedAudioFrame(it * 46L, FloatArray(2048) { i -> sin(i * 0.06).toFloat() * 0.3f }) }
        val meta = RecordingSessionPersistence.SessionPlaybackMeta("", TemperamentKind.EQUAL_TEMPERAMENT, "C", Mode.MAJOR, 440.0)
        // isPro must be true here, because a free save writes nothing.
        RecordingSessionPersistence.saveSession(app, points, frames, meta, isPro = true)
    }

    @Test
    fun `without the microphone permission the start asks for it`() {
        // Left ungranted, so the start shows the request text and grant button instead of the
        // record control.
        val scenario = launch(granted = false)
        compose.onNodeWithText("需要麦克风权限才能录音").assertExists()
        click("授予权限")
        scenario.onActivity {
            // The request the grant button made. It must ask for exactly RECORD_AUDIO.
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            // Answers as a user who grants it would: the shadow grant makes later checks pass, and
            // the callback tells the activity, which then shows the record button.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.onNodeWithContentDescription("点击开始录音").assertExists()
    }

    @Test
    fun `without room on the device recording does not start`() {
        // Drops the space registered in deviceWithRoom, so the files directory reports none. A
        // press on record must then leave recording off.
        ShadowStatFs.reset()
        val vm = launch().viewModel()
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        // Lets the click's effects settle before checking that recording never started and the
        // status still reads stopped.
        compose.waitForIdle()
        assertFalse(vm.isRecording.value)
        compose.onNodeWithText("已停止").assertExists()
    }

    @Test
    fun `the start shows the tuner in Chinese and the file menu says it is coming`() {
        launch()
        compose.onNodeWithText("调音器").assertExists()
        compose.onNodeWithText("已停止").assertExists()
        compose.onNodeWithText("未检测到音高").assertExists()
        // The file entry in the menu answers with a toast, read back through ShadowToast.
        compose.onNodeWithContentDescription("菜单").performClick()
        click("文件")
        compose.waitForIdle()
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `a tone on the microphone shows its note and adds points until stopped`() {
        feedMicrophone()
        val vm = launch().viewModel()
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        // A generous limit for the first A4 to appear, which shows the fed 440 Hz tone was
        // detected and named.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("A4").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("录音中").assertExists()
        // At least three points, each A4 and within 5 cents of the 440 Hz fed in.
        waitFor(5_000) { vm.pitchDataList.value.size >= 3 }
        assertTrue(vm.pitchDataList.value.all { it.noteName == "A4" && kotlin.math.abs(it.deviation) < 5 })

        compose.onNodeWithContentDescription("点击停止录音").performClick()
        compose.onNodeWithText("已停止").assertExists()
        assertFalse(vm.isRecording.value)
        // The free build keeps no session.
        assertFalse(RecordingSessionPersistence.hasSavedSession(app))
        // A frame that was already in detection at the stop was recorded before it and may still land.
        Thread.sleep(500)
        // After 500 ms for any frame still in flight, the count is taken. It must not change over
        // 200 ms more, so nothing is added once stopped.
        val points = vm.pitchDataList.value.size
        Thread.sleep(200)
        compose.waitForIdle()
        assertEquals(points, vm.pitchDataList.value.size)
    }

    @Test
    fun `a recording started again at once keeps taking frames`() {
        // The stop lands while the microphone's read is still blocked.
        feedMicrophone(readMs = 300)
        val vm = launch().viewModel()
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        // Waits for a first point, so the recording loop is running and inside a 300 ms read when
        // the stop comes.
        waitFor(5_000) { vm.pitchDataList.value.isNotEmpty() }
        compose.onNodeWithContentDescription("点击停止录音").performClick()
        // Restarted at once, while the old read may still be blocked.
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        // Three frames counted after the restart show the new recording is taking audio.
        waitFor(5_000) { vm.recordedAudioFrameCount.value >= 3 }
        assertTrue(vm.isRecording.value)
    }

    @Test
    fun `ten seconds of silence stop the recording by themselves`() {
        // 440 Hz at 0.4 for the first 500 ms of reads, then silence.
        feedMicrophone { ms -> 440.0 to if (ms < 500) 0.4 else 0.0 }
        val vm = launch().viewModel()
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        waitFor(5_000) { vm.pitchDataList.value.isNotEmpty() }
        // Roughly eight seconds of silence in, recording must still be on. Within six more seconds
        // it must have stopped by itself.
        val eightSecondsOn = System.currentTimeMillis() + 8_000
        waitFor(9_000) { System.currentTimeMillis() > eightSecondsOn }
        assertTrue(vm.isRecording.value)
        waitFor(6_000) { !vm.isRecording.value }
        compose.onNodeWithText("已停止").assertExists()
    }

    @Test
    fun `a plucked steady open string opens the magnifier, and a note far from it closes it`() {
        // A second after recording starts, a pluck: 100 ms attack, then a slow decay; from 3.5 s
        // after the pluck on the string sounds a B4.
        feedMicrophone { elapsedMs ->
            val ms = elapsedMs - 1_000
            // The attack ramps linearly from 0 to 0.55 over 100 ms, then decays with a 2.5 s time
            // constant. The floor of 0.25 is reached near ms = 2070, since 0.55·e^(-1.97/2.5) ≈
            // 0.25. Before ms 0 the amplitude is 0.
            val amplitude = if (ms < 100) 0.55 * ms / 100 else 0.55 * kotlin.math.exp(-(ms - 100) / 2500.0)
            (if (ms < 3_500) 440.0 else 493.88) to if (ms < 0) 0.0 else maxOf(amplitude, 0.25)
        }
        val vm = launch().viewModel()
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        // Up to 6 s for the steady plucked A to switch the display to the magnifier.
        waitFor(6_000) { vm.displayMode.value == DisplayMode.PITCH_MAGNIFIER }
        // The magnifier centres on the plucked A, within 3 Hz of 440.
        assertEquals(440.0, vm.magnifierCenterFrequencyHz.value, 3.0)
        // B4 lies 200 cents above A4, well outside ±100, and the display must return to normal.
        waitFor(6_000) { vm.displayMode.value == DisplayMode.NORMAL }
    }

    @Test
    fun `play, pause, reset and a typed time move the playback position and clear empties the chart`() {
        savedSession()
        val vm = launch().viewModel()
        // The saved session's 64 points are restored at start with no user action.
        waitFor(5_000) { vm.pitchDataList.value.size == 64 }

        click("播放/暂停")
        // Playback must be running and past 300 ms.
        waitFor(5_000) { vm.isPlaying.value && vm.playbackPositionMs.value > 300 }
        click("播放/暂停")
        waitFor(2_000) { !vm.isPlaying.value }
        // The paused position must not move over the next 300 ms.
        val paused = vm.playbackPositionMs.value
        Thread.sleep(300)
        compose.waitForIdle()
        assertEquals(paused, vm.playbackPositionMs.value)

        // Back-to-start resets the position to exactly 0.
        click("回到开头")
        compose.waitForIdle()
        assertEquals(0L, vm.playbackPositionMs.value)

        // Opens the speed choice from its current label and picks half speed.
        click("1.0x")
        click("0.5x")
        compose.waitForIdle()
        assertEquals(0.5f, vm.playbackSpeed.value)

        // A tap on the chart 40 dp (one second) right of the cursor, which stands at the start.
        compose.onNodeWithTag("pitchChart").performTouchInput { this.click(Offset((48 + 40).dp.toPx(), centerY)) }
        compose.waitForIdle()
        // The tap must land within 50 ms of 1000 ms.
        assertTrue(vm.playbackPositionMs.value.toString(), vm.playbackPositionMs.value in 950L..1_050L)

        // The time label, now at one second, opens an entry dialog. Its second editable field gets
        // 2, and confirming jumps to 2000 ms.
        click("00:01")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("2")
        click("确定")
        compose.onNodeWithText("00:02").assertExists()
        assertEquals(2_000L, vm.playbackPositionMs.value)

        // A recording started during playback stops it.
        feedMicrophone()
        click("播放/暂停")
        waitFor(5_000) { vm.isPlaying.value }
        compose.onNodeWithContentDescription("点击开始录音").performClick()
        // Given 300 ms, starting a recording must have stopped playback.
        Thread.sleep(300)
        compose.waitForIdle()
        assertFalse(vm.isPlaying.value)
        compose.onNodeWithContentDescription("点击停止录音").performClick()
        // A frame that was already in detection at the stop was recorded before it and may still land.
        Thread.sleep(500)

        // Clear empties the chart's points and also deletes the saved session.
        click("清除")
        compose.waitForIdle()
        assertTrue(vm.pitchDataList.value.isEmpty())
        assertFalse(RecordingSessionPersistence.hasSavedSession(app))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `the chart draws the lowest and highest grid notes when they are out of tune`() {
        // G3 20 cents flat and B5 20 cents sharp, by turns.
        savedSession((1 until 65).map {
            // 193.75 Hz is G3 (196 Hz) 20 cents flat, and 999.25 Hz is B5 (987.77 Hz) 20 cents
            // sharp. Even indices give the flat one.
            if (it % 2 == 0) PitchData(it * 46L, 193.75, "G3", -20.0, 1.0) else PitchData(it * 46L, 999.25, "B5", 20.0, 1.0)
        })
        val scenario = launch()
        waitFor(5_000) { scenario.viewModel().pitchDataList.value.size == 64 }
        // The chart's bounds in window pixels, used to crop the screenshot.
        val chart = compose.onNodeWithTag("pitchChart").fetchSemanticsNode().boundsInWindow
        scenario.onActivity {
            val view = it.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            // Every distinct colour inside the chart's bounds, gathered pixel by pixel.
            val chartColors = (chart.left.toInt() until chart.right.toInt()).flatMap { x ->
                (chart.top.toInt() until chart.bottom.toInt()).map { y -> screen.getPixel(x, y) }
            }.toSet()
            // Both out-of-tune colours appearing means the lowest and highest grid notes were
            // drawn and not cut off. The native graphics mode is what makes the draw produce real
            // pixels.
            assertTrue(PitchFlatMedium.toArgb() in chartColors)
            assertTrue(PitchSharpMedium.toArgb() in chartColors)
        }
    }

    @Test
    fun `the settings sheet applies key, temperament and language, and they last to the next start`() {
        val scenario = launch()
        val vm = scenario.viewModel()
        compose.onNodeWithContentDescription("菜单").performClick()
        click("设置")
        compose.onNodeWithText("调音器设置").assertExists()
        // The key picker: minor mode first, then E from the minor list.
        click("调性")
        click("小调")
        click("E")
        // Temperament: just intonation.
        click("律制")
        click("纯律")
        // The language entry sits below the visible part of the sheet, so the sheet is scrolled to
        // it first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("语言"))
        click("语言")
        click("英语")
        // Confirm applies the whole draft at once.
        click("确定")

        // English labels right after confirm show the language took effect without a restart.
        compose.onNodeWithText("Stopped").assertExists()
        compose.onNodeWithText("Tuner").assertExists()
        val applied = vm.settings.value
        assertEquals(listOf("E", Mode.MINOR, TemperamentKind.JUST_INTONATION, AppLanguage.EN_US),
            listOf(applied.key, applied.mode, applied.temperament, applied.language))

        // Closing and relaunching must restore the same settings and the English screen, so they
        // are stored, not only held in the view model.
        scenario.close()
        val again = launch()
        assertEquals(applied, again.viewModel().settings.value)
        compose.onNodeWithText("Stopped").assertExists()
    }

    @Test
    fun `cancel throws the draft away`() {
        val vm = launch().viewModel()
        compose.onNodeWithContentDescription("菜单").performClick()
        click("设置")
        click("律制")
        // Pythagorean is chosen and then cancelled, so the applied temperament must stay equal.
        click("五度相生律")
        click("取消")
        compose.waitForIdle()
        assertEquals(TemperamentKind.EQUAL_TEMPERAMENT, vm.settings.value.temperament)

        compose.onNodeWithContentDescription("菜单").performClick()
        click("设置")
        // Reopened, the sheet shows equal temperament again, so the cancelled draft was discarded
        // rather than kept.
        compose.onNodeWithText("十二平均律").assertExists()
        click("取消")
        // Cancel closes the sheet.
        compose.onNodeWithText("调音器设置").assertDoesNotExist()
    }

    @Test
    fun `the magnifier toggle switches the display mode`() {
        val vm = launch().viewModel()
        // The ±100¢ toggle switches to the magnifier, and a second press switches back to normal.
        click("±100¢")
        compose.waitForIdle()
        assertEquals(DisplayMode.PITCH_MAGNIFIER, vm.displayMode.value)
        click("±100¢")
        compose.waitForIdle()
        assertEquals(DisplayMode.NORMAL, vm.displayMode.value)
    }
}
