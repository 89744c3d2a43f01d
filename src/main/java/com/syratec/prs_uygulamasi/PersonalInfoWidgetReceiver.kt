/*
 * Makes PersonalInfoWidget the Glance widget that app-widget broadcasts to this receiver render.
 */
package com.syratec.prs_uygulamasi

import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PersonalInfoWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = PersonalInfoWidget()
}
