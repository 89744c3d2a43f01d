/*
 * Tests PersonalInfoWidget under Robolectric. Each test writes values into the
 * HomeWidgetPreferences store, broadcasts an update to PersonalInfoWidgetReceiver for its own
 * bound id, and then polls the rendered view tree. The visible TextView texts are compared in
 * layout order, so a tile that appears, disappears or moves fails the test.
 */
package com.syratec.prs_uygulamasi

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Does the launcher's part (binds a widget) and the app's (saves values, sends the update).
@RunWith(RobolectricTestRunner::class)
class PersonalInfoWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    // Glance keeps sessions and state stores by widget id across tests, so each test takes a new one.
    private val id = nextId++

    @Before
    fun place() {
        // WorkManager.initialize, redone for each test's new app.
        val configuration = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(context, PersonalInfoWidgetReceiver::class.java)
        })
    }

    /**
     * commit writes synchronously, so the values are stored before the next update broadcast.
     */
    private fun save(salary: Long, used: Int, remaining: Int) = prefs.edit().putLong("salary", salary)
        .putInt("usedAnnualLeave", used).putInt("remainingAnnualLeave", remaining).commit()

    private fun update() = context.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, PersonalInfoWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
    )

    /**
     * Depth first, parent before children; a view that is not VISIBLE drops out with its whole
     * subtree, and no view yet gives an empty list.
     */
    private fun visible(view: View? = widgets.getViewFor(id)): List<View> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun assertShows(vararg texts: String) {
        fun shown() = visible().filterIsInstance<TextView>().map { it.text.toString() }
        // Up to 100 rounds of 200 ms fake looper time plus 50 ms real sleep, about 5 s, before the
        // final assertEquals reports the mismatch.
        repeat(100) {
            if (shown() == texts.toList()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        assertEquals(texts.toList(), shown())
    }

    @Test
    fun showsEachValueInItsTile() {
        save(12500, 3, 11)
        update()
        // Salary shows two decimals with a TRY suffix; each tile is a label, then its value.
        assertShows("Maaş", "12500.00 TRY", "Kullanılan Yıllık İzin", "3", "Kalan Yıllık İzin", "11")
    }

    @Test
    fun rebuildsOnUpdateHidingValuesNotPositive() {
        // Salary 0 and used leave -2 are not positive, so only the remaining-leave tile stays.
        save(0, -2, 14)
        update()
        assertShows("Kalan Yıllık İzin", "14")
        // With every key removed, the widget shows its empty message instead of tiles.
        prefs.edit().clear().commit()
        update()
        assertShows("Personel bilgileri mevcut değil.")
    }

    @Test
    fun refreshButtonShowsStoredValues() {
        save(12500, 0, 0)
        update()
        assertShows("Maaş", "12500.00 TRY")
        save(12500, 3, 0)
        // The first visible view with a click listener acts as the refresh button; it re-reads the
        // stored values without a broadcast, and remaining 0 stays hidden.
        visible().first { it.hasOnClickListeners() }.performClick()
        assertShows("Maaş", "12500.00 TRY", "Kullanılan Yıllık İzin", "3")
    }

    companion object {
        private var nextId = 1
    }
}
