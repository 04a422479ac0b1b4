package my.com.evberia

import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.DataSet
import my.com.evberia.activity.MapsActivity
import my.com.evberia.obj.ObjNews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** Signing in, opening a drawer item, and what the drawer tests read. One test per class (a JVM each). */
abstract class DrawerBase : JobTestBase() {

    fun open(item: String) { phone.slide("drawer_layout"); phone.tap(item); phone.waitFor(1.0) }

    fun services() = rows("drivers")[0]["Services"] as List<*>

    /** A copy of the default data with [edit] made to its text. */
    fun data(edit: (String) -> String) = File.createTempFile("drawer", ".json").apply {
        deleteOnExit(); writeText(edit(File("stubs/data/server-data.json").readText()))
    }
}

/** Job 17: monthly, weekly (a bar for each day) and daily history, a trip's detail, the statement. */
class EarningsHistoryTest : DrawerBase() {
    @Test
    fun historyTripAndStatement() {
        signIn()
        open("nav_history")
        shows("content_rental_fees: RM 135.00")
        phone.tap("Weekly")
        phone.waitFor(2.0)
        val today = LocalDate.now()
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val days = (0L..6L).map { monday.plusDays(it) }
        val trips = rows("trips").filter { it["Status"] == "COMPLETED" }.map { LocalDateTime.parse(it["Date"] as String).toLocalDate() }
        val bars = (phone.front!!.findViewById<BarChart>(R.id.chart1).data.dataSets[0] as DataSet<*>).entries.map { it.y }
        assertEquals(days.map { d -> trips.count { it == d && d.month == today.month }.toFloat() }, bars)
        phone.tap("Daily")
        shows("lblOrderID: EVB240490"); phone.tap("EVB240490")
        shows("txtFare: RM 24.00")
        phone.back()
        phone.tap("Monthly")
        phone.tap("btnEmailStatement")
        phone.waitFor(2.0)
        assertEquals("amir.hakim@mail.example", rows("statements").single()["Email"])
        phone.tap("btnViewStatement")
        shows("txtDriverPlateNo: WXY1234")
        phone.tap("save_statement")
        shows("Driver_Monthly_Report.aspx?key=")
    }
}

/** Job 18: the incentive list, its detail, its qualified rides and its terms. */
class IncentivesTest : DrawerBase() {
    @Test
    fun incentiveDetailAndRides() {
        signIn()
        open("nav_incentive")
        shows("Weekday Warrior"); phone.tap("lblTitle")
        shows("lblTripToGo: 4 trips completed")
        phone.tap("pnlQualified")
        shows("lblFare: Fare: MYR 68.00")
        phone.back()
        phone.tap("pnlTerms")
        shows("incentive/7002/terms")
    }
}

/** Job 19: the advance bookings and a booking's detail. */
class AdvanceBookingTest : DrawerBase() {
    @Test
    fun bookingDetail() {
        signIn()
        open("nav_booking")
        shows("07:30 AM"); phone.tap("imgMore")
        shows("txtDropoffAddress: KLIA Terminal 1, Sepang")
        assertTrue(screen().contains("txtFare: RM 75\n"))
    }
}

/** Job 20: the reminders, one opened. */
class ReminderTest : DrawerBase() {
    @Test
    fun reminderOpens() {
        signIn()
        open("nav_reminder")
        shows("Your road tax expires soon"); phone.tap("rlDrivingLicense")
        shows("Renew your road tax before it expires")
    }
}

/** Job 21: the referral figures and the terms page. */
class ReferralTest : DrawerBase() {
    @Test
    fun referralAndTerms() {
        signIn()
        // Leaving before the figures arrive: the late result finds no view to fill.
        printed(); phone.slide("drawer_layout"); phone.tap("nav_referral")
        open("nav_news"); phone.waitFor(2.0); phone.back()
        assertFalse(printed().contains("CRASH"))
        open("nav_referral")
        shows("txtReferralCode: EVB-AMIR88")
        phone.tap("imgReferralInfo")
        shows("Driver_Referral_TnC.html")
    }
}

/** Job 22: the news list, read news marked, a news item's detail. */
class NewsTest : DrawerBase() {
    @Test
    fun newsReadAndDetail() {
        signIn()
        open("nav_news")
        shows("New airport pick-up zone")
        val adapter = phone.front!!.findViewById<RecyclerView>(R.id.news_recycler_view).adapter!!
        @Suppress("UNCHECKED_CAST")
        val news = adapter.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(adapter) as List<ObjNews>
        assertEquals(listOf("N301"), news.filter { it.isNewsRead() }.map { it.newsRECID })
        phone.tap("New airport pick-up zone")
        shows("lbl_description: Use the new pick-up bay")
    }
}

/** Job 23: an SOS message reaches the server; the call opens the dialler on the contact. */
class SosTest : DrawerBase() {
    @Test
    fun messageAndCall() {
        signIn()
        open("nav_sos")
        phone.type("txtMessage", "Flat tyre at KLCC")
        phone.tap("btnSend")
        shows("toast: Your SOS message has been sent.")
        assertEquals("Flat tyre at KLCC", rows("sos").single()["SOSMsg"])
        printed()
        phone.tap("imgSOS")
        assertTrue(printed().contains("android.intent.action.DIAL tel:999"))
    }
}

/** Job 24: details, a service switched off on the server, the language to ms and back. */
class SettingsTest : DrawerBase() {
    @Test
    fun detailsServicesLanguage() {
        signIn()
        open("nav_setting")
        shows("lblEmailRes: amir.hakim@mail.example")
        phone.tap("button_ons")
        phone.waitFor(2.0)
        assertEquals(false, (services()[0] as Map<*, *>)["IsDriverEnable"])
        phone.slide("pager", "left"); phone.slide("pager", "left")
        shows("txtVersion: Version 3.0.49"); phone.tap("pnlLanguage")
        phone.tap("Bahasa Melayu")
        assertEquals("ms", Locale.getDefault().language)
        phone.waitFor(1.5)
        phone.tap("pnlLanguage")
        shows("Bahasa Melayu\n  rbLanguage:  (on)")
        phone.tap("English")
        assertEquals("en", Locale.getDefault().language)
    }
}

/** Job 24: Bahasa Melayu chosen, Settings, the bottom sheet and the drawer read Malay. */
class LanguageTest : DrawerBase() {
    @Test
    fun chosenLanguageChangesText() {
        signIn()
        open("nav_setting")
        phone.slide("pager", "left"); phone.slide("pager", "left")
        shows("pnlLanguage"); phone.tap("pnlLanguage")
        phone.tap("Bahasa Melayu"); phone.waitFor(1.5)
        shows("toolbar_title: Tetapan")
        phone.back(); phone.waitFor(1.5)
        phone.slide("drawer_layout")
        val s = shows("design_menu_item_text: Tetapan")
        assertTrue(s, s.contains("lbl_bottom_sheet_rating: Penilaian") && s.contains("design_menu_item_text: Sejarah"))
    }
}

/** The rules these screens rest on: one service stays on, an SOS needs a message, an empty month shows zeros. */
class DrawerRulesTest : DrawerBase() {
    @Test
    fun lastServiceEmptySosEmptyMonth() {
        signIn()
        open("nav_setting")
        shows("button_ons"); phone.tap("button_ons")
        phone.waitFor(2.0)
        phone.tap("button_ons")
        shows("-- dialog")
        assertEquals(listOf(false, false, true), services().map { (it as Map<*, *>)["IsDriverEnable"] })
        phone.tap("OK"); phone.back(); phone.waitFor(1.5)
        open("nav_sos")
        phone.type("txtMessage", "   ")
        phone.tap("btnSend")
        shows(phone.app.getString(R.string.sos_empty_field))
        assertEquals(0, rows("sos").size)
        phone.tap("OK"); phone.back(); phone.waitFor(1.5)
        open("nav_history")
        repeat(3) { phone.tap("prevMonth") }
        phone.waitFor(2.0)
        val s = shows("content_fare: RM 0.00")
        assertTrue(s, s.contains("content_credit_charge: RM 0.00") && s.contains("content_rental_fees: RM 0.00"))
    }
}

/** Job 25: a driver whose polled status turns R sees the penalty screen, and back doesn't leave it. */
class PenaltyTest : DrawerBase() {
    override val dataFile = data { it.replace("{\"DriverRECID\": \"D1001\",", "{\"DriverRECID\": \"D1001\", \"SuspendAfterSeconds\": 5,") }

    @Test
    fun suspendedWhileSignedIn() {
        signIn()
        phone.location(3.1579, 101.7116)
        shows("lbl_penalty_desc")
        phone.back()
        shows("lbl_penalty_day: 00 :")
    }
}

/** Job 25: offers left to run out with auto-lock on block the map until the block is slid away. */
class IdleBlockTest : DrawerBase() {
    override val dataFile = data { it.replaceFirst("\"AutoLock\": false", "\"AutoLock\": true").replace("\"offerSeconds\": 60", "\"offerSeconds\": 5") }

    @Test
    fun idleBlockReleasedBySlide() {
        signIn()
        phone.location(3.1579, 101.7116)
        phone.tap("button_on")
        shows("slideToRelease")
        phone.waitFor(10.0)
        assertTrue(screen(), phone.front is MapsActivity && rows("drivers")[0]["Online"] == false)
        phone.slide("slideToRelease")
        phone.waitFor(2.0)
        assertTrue(!screen().contains("slideToRelease") && rows("drivers")[0]["Online"] == true)
    }
}
