/*
 * Renders a Glance home-screen widget that shows salary and annual-leave figures read from the
 * preferences kept in the home_widget plugin's Glance state. provideGlance reads the current
 * HomeWidgetGlanceState and passes it to GlanceContent, which draws a header row and then one tile
 * for each value that is present. Tapping the refresh button runs RefreshAction, which calls
 * update for the same GlanceId, so provideGlance runs again with whatever the preferences hold at
 * that moment.
 */
package com.syratec.prs_uygulamasi

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition

class PersonalInfoWidget : GlanceAppWidget() {

    /**
     * Uses the home_widget plugin's state definition so that currentState<HomeWidgetGlanceState>()
     * in provideGlance gets the type it asks for; the two must match.
     */
    override val stateDefinition: GlanceStateDefinition<*>
        get() = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceContent(context, currentState<HomeWidgetGlanceState>())
        }
    }

    // ---------------------------------------------------------------------
    // Glance composable
    // ---------------------------------------------------------------------
    @Composable
    private fun GlanceContent(context: Context, state: HomeWidgetGlanceState) {
        val prefs = state.preferences

        // A missing key falls back to 0, and takeIf maps any value of 0 or below to null, so a
        // stored zero counts as no data. For example, usedAnnualLeave = 0 hides the used-leave
        // tile even when remaining leave is 12.
        val salary = prefs.getLong("salary", 0L).takeIf { it > 0 }
        val remainingLeave = prefs.getInt("remainingAnnualLeave", 0).takeIf { it > 0 }
        val usedLeave = prefs.getInt("usedAnnualLeave", 0).takeIf { it > 0 }

        Box(
            modifier = GlanceModifier.fillMaxSize()
                .background(ImageProvider(R.drawable.widget_card_bg))
                .padding(16.dp),
        ) {
            Column(modifier = GlanceModifier.fillMaxSize()) {
                // -----------------------------------------------------------------
                // Header / refresh row
                // -----------------------------------------------------------------
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_ham_logo),
                        contentDescription = "Logo",
                        modifier = GlanceModifier.size(40.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(Color.White))
                    )
                    // The weighted spacer takes up the leftover width, which keeps the logo at the
                    // left edge and pushes the refresh button to the right edge.
                    Spacer(modifier = GlanceModifier.defaultWeight())
                    CircularButton(onClick = actionRunCallback<RefreshAction>())
                }

                Spacer(modifier = GlanceModifier.height(10.dp))

                // ----------------------------------------------------------------
                // Info tiles (only when data exists)
                // ----------------------------------------------------------------
                val items = listOf(
                    "Maaş" to salary?.let { formatCurrency(it) },
                    "Kullanılan Yıllık İzin" to usedLeave?.toString(),
                    "Kalan Yıllık İzin" to remainingLeave?.toString()
                )

                // The fallback text appears only when all three values are null. Otherwise only
                // the non-null entries get tiles, always in the order salary, used leave,
                // remaining leave.
                if (items.any { it.second != null }) {
                    items.forEach { (title, value) ->
                        value?.let { PersonalInfoTile(title, it) }
                    }
                } else {
                    Text("Personel bilgileri mevcut değil.")
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    @Composable
    fun PersonalInfoTile(title: String, value: String) {
        // Places the title above its value in bold, 4dp apart. No spacing is added between tiles,
        // so consecutive tiles sit directly under each other.
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            Text(title)
            Text(
                text = value,
                modifier = GlanceModifier.padding(top = 4.dp),
                style = TextStyle(fontWeight = FontWeight.Bold)
            )
        }
    }

    /**
     * The whole 40dp box is the click target, not just the centred refresh icon.
     */
    @Composable
    fun CircularButton(onClick: Action) {
        Box(
            modifier = GlanceModifier.size(40.dp)
                .background(ImageProvider(R.drawable.bg_cirle_corner))
                .clickable(onClick),
            contentAlignment = Alignment.Center
        ) {
            Image(
                provider = ImageProvider(R.drawable.ic_refresh),
                contentDescription = "Refresh"
            )
        }
    }

    /**
     * Shows the whole amount with two decimals and no grouping, so 15000 becomes "15000.00 TRY".
     * format uses the default locale, so a Turkish locale gives "15000,00 TRY".
     */
    fun formatCurrency(value: Long): String = "%.2f TRY".format(value.toDouble())
}

/**
 * Glance creates this callback from its class, named in actionRunCallback<RefreshAction>(), so it
 * has no reference to the running widget and builds a new PersonalInfoWidget.
 */
class RefreshAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Refreshes only the widget instance identified by glanceId. It does not change the stored
        // preferences, so the tiles still show the last values the plugin saved.
        PersonalInfoWidget().update(context, glanceId)
    }
}
