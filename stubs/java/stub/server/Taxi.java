/*
 * Stand-in for the remote taxi service: its state and operations, served by StubServer.
 * The real service can't be had here. Everything starts from the data file (described in the
 * README, "Server") and the calls change it in memory: orders are offered, confirmed or
 * declined, picked up, dropped off or cancelled; bids are won or lost; payments, cash-outs and
 * top-ups move balances and add wallet rows; chat, ratings, SOS and notifications are kept.
 * Each SOAP operation is a method soap_<Op>, each JSON page a method page_<page>.
 */
package stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Taxi {

    /** A table in a reply: a diffgram DataSet (R6), or rows written straight into the field (R7). */
    record Rows(List<Map<String, Object>> rows, boolean direct) {}

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern REL = Pattern.compile("T([+-]\\d+)(?: (\\d{1,2}):(\\d{2}))?");
    private static final Pattern NUM = Pattern.compile("-?\\d+(?:\\.\\d+)?");
    private static final String[] ORDER_COLS = {"OrderRECID", "OrderID", "AddFrom", "AddTo", "AddMid", "AddFromLat", "AddFromLng", "AddMidLat",
        "AddMidLng", "AddToLat", "AddToLng", "PassengerName", "PassengerContact", "PassengerRate", "Message", "BookingDate", "EstimatedFare",
        "TaxiProductType", "PaymentType", "PromoPaymentType", "Discount", "AppSource", "ServiceType", "PayBy", "SenderName", "SenderContact",
        "PickupDetail", "RecipientName", "RecipientContact", "DropOffDetail", "Item", "RecipientName2", "RecipientContact2", "DropOffDetail2",
        "Item2", "IsAdvanceBooking", "IsBidOrder", "IsCallPassenger", "IsFixedFare", "IsCancelable", "IsMustPick", "IsEzCab", "IsHighFare",
        "IsChat", "IsPickupImage", "IsDropOffImage", "IsDropOffImage2"};

    private final Map<String, Object> db;
    private int seq = 1000;

    @SuppressWarnings("unchecked")
    Taxi(File data) throws IOException {
        db = JSON.readValue(data, LinkedHashMap.class);
        relativeDates(db);
    }

    synchronized Map<String, Object> snapshot() {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> copy = JSON.readValue(JSON.writeValueAsBytes(db), LinkedHashMap.class);
            return copy;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs soap_<op> or page_<op>; null if there is no such operation. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> call(String kind, String op, Map<String, String> p) throws Exception {
        Method m;
        try {
            m = Taxi.class.getDeclaredMethod(kind + op, Map.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        tick();
        try {
            return (Map<String, Object>) addresses(m.invoke(this, p), p.get("#base"));
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The reply with each image path the data names ("images/...") as its address on the server's base. */
    @SuppressWarnings("unchecked")
    private static Object addresses(Object v, String base) {
        if (v instanceof Rows t) return new Rows((List<Map<String, Object>>) addresses(t.rows(), base), t.direct());
        if (v instanceof List<?> l) return l.stream().map(x -> addresses(x, base)).toList();
        if (!(v instanceof Map<?, ?> m)) return v instanceof String path && path.startsWith("images/") ? base + path : v;
        Map<String, Object> r = new LinkedHashMap<>();
        m.forEach((k, x) -> r.put((String) k, addresses(x, base)));
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // Time-driven changes: a driver's suspension starts, offers run out, bids close, passenger
    // notifications and chat messages fall due.

    private void tick() {
        LocalDateTime now = now();
        for (Map<String, Object> d : list("drivers"))
            if (d.get("SuspendAfterSeconds") != null && d.get("LastLogin") != null && secs(d.get("LastLogin"), now) >= i(d.get("SuspendAfterSeconds"))) {
                d.remove("SuspendAfterSeconds");
                d.put("Status", "R");
                d.put("SuspendStartDate", iso(now));
                d.putIfAbsent("SuspendEndDate", iso(now.plusDays(1)));
            }
        for (Map<String, Object> o : list("orders")) {
            String st = s(o.get("Status"));
            if (st.equals("P")) {
                Map<String, Object> offers = map(o, "Offers");
                offers.entrySet().removeIf(e -> {
                    if (secs(e.getValue(), now) < i(cfg("offerSeconds"))) return false;
                    strs(o, "Missed").add(e.getKey());
                    tally(find("drivers", "DriverRECID", e.getKey()), false);
                    return true;
                });
                if (o.get("BidCloseAt") != null && !now.isBefore(t(o.get("BidCloseAt")))) closeBid(o);
            } else if (st.equals("A") || st.equals("O")) {
                for (Map<String, Object> n : maps(o, "Notifications")) {
                    if (n.get("NotifyRECID") != null || secs(o.get("ConfirmedAt"), now) < i(n.get("AfterSeconds"))) continue;
                    n.put("NotifyRECID", id("NT"));
                    n.put("NotifyNo", maps(o, "Notifications").stream().filter(x -> x.get("NotifyRECID") != null).count());
                    n.put("IsNotifyMsgRead", "false");
                    n.put("CreatedAt", iso(now));
                    String ns = s(n.get("NotifyStatus"));
                    if (ns.equals("PC") || ns.equals("DC")) cancel(o, ns, s(n.get("NotifyRemarks")), true);
                }
                for (Map<String, Object> c : list("chat"))
                    if (o.get("OrderRECID").equals(c.get("OrderRECID")) && c.get("AfterSeconds") != null && secs(o.get("ConfirmedAt"), now) >= i(c.get("AfterSeconds"))) {
                        c.remove("AfterSeconds");
                        c.put("SendDate", iso(now));
                    }
            }
        }
    }

    /** The nearest bidder to the pick-up point wins; bids without a position come last. */
    private void closeBid(Map<String, Object> o) {
        Map<String, Object> win = maps(o, "Bids").stream().min(Comparator.comparingDouble(x -> {
            double km = km(x.get("Lat"), x.get("Lng"), o.get("AddFromLat"), o.get("AddFromLng"));
            return km < 0 ? Double.MAX_VALUE : km;
        })).orElse(null);
        o.remove("BidCloseAt");
        if (win == null) return;
        o.put("WinnerTaxiNo", win.get("TaxiNo"));
        o.put("WinnerRadioCode", win.get("RadioCode"));
        Map<String, Object> d = find("drivers", "DriverRECID", s(win.get("DriverRECID")));
        if (d != null) assign(o, d);
        else {
            o.put("Status", "A");
            o.put("Driver", win.get("DriverRECID"));
            o.put("ConfirmedAt", iso(now()));
        }
    }

    private void assign(Map<String, Object> o, Map<String, Object> d) {
        o.put("Status", "A");
        o.put("Driver", d.get("DriverRECID"));
        o.put("ConfirmedAt", iso(now()));
        o.put("CreditBefore", credit(d));
        o.put("CreditDeducted", b(d.get("IsNoLimitToken")) ? 0.0 : deduct(d, d(o.get("CreditToDeduct"))));
        o.put("CreditAfter", credit(d));
        tally(d, true);
    }

    private void cancel(Map<String, Object> o, String status, String reason, boolean refund) {
        o.put("Status", status);
        o.put("CancelledAt", iso(now()));
        o.put("CancelReason", reason);
        Map<String, Object> d = find("drivers", "DriverRECID", s(o.get("Driver")));
        double back = d(o.get("CreditDeducted"));
        if (!refund || d == null || back <= 0) return;
        double before = credit(d);
        d.put("TopUpCreditBal", d(d.get("TopUpCreditBal")) + back);
        o.put("CreditDeducted", 0.0);
        list("trips").add(trip(o, "REFUND", before, 0, 0, 0, back, s(o.get("PaymentType"))));
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: sign-in and the polling loop

    Map<String, Object> soap_TaxiLoginRequestByImei(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DeviceKey", p.get("strImei"));
        if (d == null) d = find("drivers", "DeviceKey", p.get("strPassKey"));
        Map<String, Object> x = d == null ? new LinkedHashMap<>() : d;
        if (d != null) {
            locate(d, p.get("strLatitude"), p.get("strLongitude"));
            d.put("RegKey", p.get("strRegKey"));
            d.put("LastLogin", iso(now()));
            if (!p.get("strVehicleColor").isEmpty()) d.put("VehicleColor", p.get("strVehicleColor"));
            if (!p.get("strBankAccountName").isEmpty()) d.put("BankAccountName", p.get("strBankAccountName"));
        }
        String ver = p.get("strAppVersion");
        boolean old = d != null && cmpVersion(ver, s(cfg("latestAppVersion"))) < 0;
        long due = maps(db, "reminders").stream().filter(r -> s(r.get("DriverRECID")).equals(s(x.get("DriverRECID"))) && reminderStatus(r) == 0).count();
        // An unregistered device gets status K with no new device key: the app's mismatch case.
        return res("strReturn", "1", "strTaxiNo", x.get("TaxiNo"), "strStatus", d == null ? "K" : status(d), "strDriverName", x.get("DriverName"),
                "strCredit", d == null ? "" : money(credit(d)), "strDriverRECID", x.get("DriverRECID"), "strRegMobile", x.get("RegMobile"),
                "strIsNoLimitToken", d == null ? "" : tf(b(d.get("IsNoLimitToken"))), "strAppVersion", old ? cfg("latestAppVersion") : "",
                "strDevicePassKey", x.get("DeviceKey"), "strPaymentReminder", x.get("PaymentReminder"), "strServerDate", iso(now()),
                "blnNewDeviceKey", "false", "strDriverImage", x.get("DriverImage"), "strEhailingLic", x.get("EhailingLic"),
                "strRewardPoint", x.get("RewardPoint"), "strMonthlyCreditBal", d == null ? "" : money(d(d.get("MonthlyCreditBal"))),
                "strTopUpCreditBal", d == null ? "" : money(d(d.get("TopUpCreditBal"))), "strRewardCreditBal", d == null ? "" : money(d(d.get("RewardCreditBal"))),
                "strLoginID", x.get("LoginID"), "strRewardPointPercent", x.get("RewardPointPercent"), "strTaxiModel", x.get("TaxiModel"),
                "strTaxiType", x.get("TaxiType"), "strTotalAcceptance", d == null ? "" : acceptance(d), "strTotalRating", x.get("TotalRating"),
                "strTaxiProductType", x.get("TaxiProductType"), "strSOSContact", d == null ? "" : cfg("sosContact"), "strDistanceWithin", x.get("DistanceWithin"),
                "strDriverEmail", x.get("DriverEmail"), "strDriverContact", x.get("DriverContact"), "strBankAccount", x.get("BankAccount"),
                "strBankName", x.get("BankName"), "strCashBalance", d == null ? "" : money(d(d.get("CashBalance"))),
                "strMinWalletTopUp", d == null ? "" : cfg("minWalletTopUp"), "strMinWalletCashout", d == null ? "" : cfg("minWalletCashout"),
                "intDropOffCount", d == null ? "" : i(d.get("DropOffCount")), "blnIsPrivate", d == null ? "" : tf(b(d.get("IsPrivate"))),
                "strVehicleColor", x.get("VehicleColor"), "strBankAccountName", x.get("BankAccountName"), "intReminderCount", d == null ? "" : due,
                "blnIsForceUpdate", tf(d != null && cmpVersion(ver, s(cfg("minAppVersion"))) < 0), "blnAutoLock", tf(b(x.get("AutoLock"))));
    }

    Map<String, Object> soap_TaxiCheckOrder12(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("strDriverRECID"));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (d == null) return res("ObjDT", new Rows(rows, false));
        String me = s(d.get("DriverRECID"));
        locate(d, p.get("strLatitude"), p.get("strLongitude"));
        if (!p.get("IsOnline").isEmpty()) d.put("Online", b(p.get("IsOnline")));
        if (!p.get("strState").isEmpty()) d.put("State", p.get("strState"));
        d.put("LastPoll", iso(now()));
        LocalDateTime weekStart = now().toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
        long weekly = trips(me, tr -> "COMPLETED".equals(tr.get("Status")) && !t(tr.get("Date")).isBefore(weekStart)).size();
        long advance = maps(db, "advanceBookings").stream().filter(a -> me.equals(a.get("DriverRECID")) && t(a.get("BookingDate")).isAfter(now())).count();
        boolean low = !b(d.get("IsNoLimitToken")) && credit(d) < d(cfg("lowCreditLimit"));
        rows.add(res("RecordType", "DRIVER", "SuspendStartDate", d.get("SuspendStartDate"), "SuspendEndDate", d.get("SuspendEndDate"),
                "SuspendWarning", d.get("SuspendWarning"), "ServerDate", iso(now()), "DriverStatus", status(d), "DistanceWithin", d.get("DistanceWithin"),
                "RewardPoint", d.get("RewardPoint"), "TaxiModel", d.get("TaxiModel"), "TaxiType", d.get("TaxiType"),
                "MonthlyCreditBal", money(d(d.get("MonthlyCreditBal"))), "TopUpCreditBal", money(d(d.get("TopUpCreditBal"))),
                "RewardCreditBal", money(d(d.get("RewardCreditBal"))), "WeeklyTrip", weekly, "TotalAdvanceBooking", advance,
                "TotalAcceptance", acceptance(d), "TotalRating", d.get("TotalRating"), "Credit", money(credit(d)),
                "CashBalance", money(d(d.get("CashBalance"))), "SuspendReason", d.get("SuspendReason"), "IsLowCredit", tf(low)));
        for (Map<String, Object> o : list("orders")) {
            if (!me.equals(o.get("Driver"))) continue;
            for (Map<String, Object> n : maps(o, "Notifications"))
                if ("false".equals(n.get("IsNotifyMsgRead"))) rows.add(res("RecordType", "NOTIFY", "NotifyRECID", n.get("NotifyRECID"),
                        "NotifyStatus", n.get("NotifyStatus"), "NotifyNo", n.get("NotifyNo"), "IsNotifyMsgRead", "false", "NotifyMsgReadDate", "",
                        "PassengerRequestWait", n.get("PassengerRequestWait"), "PassengerExtraTips", n.get("PassengerExtraTips"),
                        "TimeBalAllowNotify", i(n.get("TimeBalAllowNotify")), "IsAllowNotify", "true", "NotifyRemarks", n.get("NotifyRemarks")));
        }
        for (Map<String, Object> x : list("sos"))
            if (!me.equals(x.get("DriverRECID")) && secs(x.get("SOSDate"), now()) < 60L * i(cfg("sosMinutes")))
                rows.add(res("RecordType", "SOS", "SOSRECID", x.get("SOSRECID"), "SOSDate", x.get("SOSDate"), "SOSTaxiNo", x.get("SOSTaxiNo"),
                        "SOSAddress", x.get("SOSAddress"), "SOSMsg", x.get("SOSMsg")));
        if (p.get("IsShowNews").equals("1")) {
            List<Map<String, Object>> unread = maps(db, "news").stream().filter(n -> !t(n.get("PublishDate")).isAfter(now())
                    && !strs(d, "NewsRead").contains(s(n.get("RECID")))).toList();
            rows.add(res("RecordType", "NEWS", "TotalNews", unread.size()));
            unread.stream().filter(n -> b(n.get("IsPopup"))).findFirst().ifPresent(n -> rows.add(res("RecordType", "POPUP",
                    "PopUpNewsRECID", n.get("RECID"), "PopUpNewsTitle", n.get("NewsTitle"), "PopUpNewsDesc", n.get("NewsDesc"),
                    "PopUpNewsImg", n.get("NewsImage"), "PopUpNewsURL", n.get("NewsURL"), "PopUpIsIncentive", tf(b(n.get("IsIncentive"))),
                    "PopUpImage", n.get("NewsImage"), "PopUpNewsDate", n.get("PublishDate"))));
        }
        Map<String, Object> cur = active(me);
        Map<String, Object> o = cur != null ? cur : offerFor(d);
        if (o != null) rows.add(orderRow(o, d, cur != null, p.get("#base")));
        return res("ObjDT", new Rows(rows, false));
    }

    private Map<String, Object> offerFor(Map<String, Object> d) {
        String me = s(d.get("DriverRECID"));
        if (!"A".equals(status(d)) || !b(d.get("Online"))) return null;
        for (Map<String, Object> o : list("orders")) if (maps(o, "Bids").stream().anyMatch(x -> me.equals(x.get("DriverRECID"))) && "P".equals(o.get("Status"))) return null;
        for (Map<String, Object> o : list("orders")) {
            if (!"P".equals(o.get("Status")) || !eligible(o, me)) continue;
            map(o, "Offers").putIfAbsent(me, iso(now()));
            return o;
        }
        return null;
    }

    private Map<String, Object> orderRow(Map<String, Object> o, Map<String, Object> d, boolean current, String base) {
        Map<String, Object> r = res("RecordType", "ORDER");
        for (String c : ORDER_COLS) r.put(c, o.get(c) == null && c.startsWith("Is") ? "false" : o.get(c));
        String st = s(o.get("Status"));
        // The app reads IsBidOrder as "this driver's bid is waiting" and opens the bid wait at once,
        // so a bid order is offered without it, like any other order, and bid on from the offer.
        r.put("IsBidOrder", tf(st.equals("P") && maps(o, "Bids").stream().anyMatch(x -> s(d.get("DriverRECID")).equals(x.get("DriverRECID")))));
        double km = km(d.get("Lat"), d.get("Lng"), o.get("AddFromLat"), o.get("AddFromLng"));
        long left = i(cfg("offerSeconds")) - (st.equals("P") ? secs(map(o, "Offers").get(s(d.get("DriverRECID"))), now()) : 0);
        long unread = chat(o).stream().filter(c -> "P".equals(c.get("Sender"))
                && (o.get("ChatReadAt") == null || t(c.get("SendDate")).isAfter(t(o.get("ChatReadAt"))))).count();
        Map<String, Object> pt = find("paymentTypes", "PaymentType", s(o.get("PaymentType")));
        r.putAll(res("Status", st, "ServerDate", iso(now()), "EstimatedTimeToPickup", km < 0 ? "" : duration(km)[0],
                "OrderTimeBal", Math.max(0, left), "AppVersion", cfg("latestAppVersion"), "CreditToDeduct", money(d(o.get("CreditToDeduct"))),
                "AddFromDisplay", o.getOrDefault("AddFromDisplay", o.get("AddFrom")), "AddToDisplay", o.getOrDefault("AddToDisplay", o.get("AddTo")),
                "MessageDisplay", o.getOrDefault("MessageDisplay", o.get("Message")), "DropOffCount", i(o.get("DropOffCount")),
                "IsPickup", tf(st.equals("O") || st.equals("D")), "IsDropOff", tf(st.equals("D")), "IsDriverReachMid", tf(b(o.get("ReachedMid"))),
                "IsCurrentOrder", tf(current), "DriverRECID", o.get("Driver"), "UnreadChat", unread, "PaymentStatus", tf(b(o.get("Paid"))),
                "PaymentTypeImg", pt == null ? "" : pt.get("ImgURL")));
        if (st.equals("P") && km >= 0) r.put("DistanceMatrixUrl", base + "maps/api/distancematrix/json?origins=" + d.get("Lat") + "," + d.get("Lng")
                + "&destinations=" + o.get("AddFromLat") + "," + o.get("AddFromLng") + "&mode=driving");
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: the order's life

    Map<String, Object> soap_TaxiBookingConfirm2(Map<String, String> p) {
        Map<String, Object> d = drv(p), o = order(p.get("strOrderRECID"));
        String me = d == null ? "" : s(d.get("DriverRECID"));
        String err = o == null || d == null ? "Order not found" : !"P".equals(o.get("Status")) || !eligible(o, me) ? "Order is no longer available"
                : !"A".equals(status(d)) ? "Account is not active" : active(me) != null ? "Finish the current order first"
                : !b(d.get("IsNoLimitToken")) && credit(d) < d(o.get("CreditToDeduct")) ? "Insufficient credit" : null;
        if (err != null) return res("strReturn", "0", "strOrderRECID", p.get("strOrderRECID"), "strMessage", err, "strTotalTimeBal", "0",
                "strStatus", o == null ? "" : o.get("Status"));
        map(o, "Offers").remove(me);
        o.put("EstDistance", p.get("strEstDistance"));
        o.put("EstTime", p.get("strEstTime"));
        if (b(o.get("IsBidOrder"))) {
            boolean at = num(p.get("strLatitude")) != null;
            maps(o, "Bids").add(res("DriverRECID", me, "TaxiNo", d.get("TaxiNo"), "RadioCode", d.get("RadioCode"),
                    "Lat", at ? p.get("strLatitude") : d.get("Lat"), "Lng", at ? p.get("strLongitude") : d.get("Lng"), "At", iso(now())));
            o.putIfAbsent("BidCloseAt", iso(now().plusSeconds(i(cfg("bidSeconds")))));
            return res("strReturn", "1", "strOrderRECID", o.get("OrderRECID"), "strMessage", "Bid placed",
                    "strTotalTimeBal", Math.max(0, -secs(o.get("BidCloseAt"), now())), "strStatus", "P");
        }
        assign(o, d);
        return res("strReturn", "1", "strOrderRECID", o.get("OrderRECID"), "strMessage", "Order confirmed", "strTotalTimeBal", "0", "strStatus", "A");
    }

    Map<String, Object> soap_TaxiBookingDecline(Map<String, String> p) {
        Map<String, Object> d = drv(p), o = order(p.get("strOrderRECID"));
        String me = d == null ? "" : s(d.get("DriverRECID"));
        if (o == null || d == null || !"P".equals(o.get("Status")) || !eligible(o, me)) return res("strReturn", "0");
        map(o, "Offers").remove(me);
        strs(o, "Declined").add(me);
        tally(d, false);
        return res("strReturn", "1");
    }

    Map<String, Object> soap_TaxiBookingStatus2(Map<String, String> p) {
        Map<String, Object> d = drv(p), o = order(p.get("strOrderRECID"));
        if (o == null || d == null) return res("strReturn", "0", "strErrMsg", "Order not found");
        String me = s(d.get("DriverRECID")), st = s(o.get("Status"));
        boolean bid = maps(o, "Bids").stream().anyMatch(x -> me.equals(x.get("DriverRECID")));
        String log = me.equals(o.get("Driver")) ? "S" : st.equals("P") && bid ? "P" : "F";
        boolean decided = !st.equals("P");
        return res("strReturn", "1", "strErrMsg", "", "strStatus", st, "strLogStatus", log, "strOrderID", o.get("OrderID"),
                "strDateConfirmed", decided ? o.get("ConfirmedAt") : "", "strTaxiNo", decided ? o.getOrDefault("WinnerTaxiNo", "") : "",
                "strRadioCode", decided ? o.getOrDefault("WinnerRadioCode", "") : "");
    }

    Map<String, Object> soap_TaxiBookingPickUp2(Map<String, String> p) {
        Map<String, Object> o = mine(p, "A");
        if (o != null) {
            o.put("Status", "O");
            o.put("PickedUpAt", iso(now()));
        }
        return res("strReturn", o == null ? "0" : "1", "strOrderRECID", p.get("strOrderRECID"));
    }

    Map<String, Object> soap_TaxiReachMidStop(Map<String, String> p) {
        Map<String, Object> o = mine(p, "O");
        boolean ok = o != null && !s(o.get("AddMid")).isEmpty() && !b(o.get("ReachedMid"));
        if (ok) o.put("ReachedMid", true);
        return res("strReturn", ok ? "1" : "0", "strOrderRECID", p.get("strOrderRECID"));
    }

    Map<String, Object> soap_TaxiBookingDropOff4(Map<String, String> p) {
        Map<String, Object> o = mine(p, "O");
        if (o == null) return res("strReturn", "0", "strOrderRECID", p.get("strOrderRECID"), "strMessage", "The order is not on board");
        Map<String, Object> d = find("drivers", "DriverRECID", s(o.get("Driver")));
        o.put("Status", "D");
        o.put("DroppedAt", iso(now()));
        o.put("Fare", d(p.get("strFare")));
        o.put("Toll", d(p.get("strToll")));
        o.put("FinalPaymentType", p.get("strPaymentType"));
        d.put("DropOffCount", i(d.get("DropOffCount")) + 1);
        list("trips").add(trip(o, "COMPLETED", d(o.get("CreditBefore")), d(o.get("Fare")), d(o.get("Toll")), d(o.get("Tips")), 0, p.get("strPaymentType")));
        return res("strReturn", "1", "strOrderRECID", o.get("OrderRECID"), "strStatus", "D", "strMessage", "Trip completed");
    }

    Map<String, Object> soap_DriverCancelOrder(Map<String, String> p) {
        Map<String, Object> o = mine(p, "A", "O");
        String err = o == null ? "Order not found" : !b(o.get("IsCancelable")) ? "This order cannot be cancelled" : null;
        if (err == null) cancel(o, "C", p.get("strCancelReason"), false);
        return res("strReturn", err == null ? "1" : "0", "strErrMessage", err);
    }

    Map<String, Object> soap_TaxiSendNotification2(Map<String, String> p) {
        Map<String, Object> o = mine(p, "A", "O");
        if (o == null) return res("strReturn", "0", "strMsg", "Order not found", "strStatus", "");
        if (b(p.get("strIsCancel"))) {
            if (!b(o.get("IsCancelable"))) return res("strReturn", "0", "strMsg", "This order cannot be cancelled", "strStatus", o.get("Status"));
            cancel(o, "C", p.get("strDriverRequestRemarks"), false);
            return res("strReturn", "1", "strMsg", "Order cancelled", "strStatus", "C");
        }
        maps(o, "DriverNotices").add(res("NoNotify", p.get("strNoNotify"), "RequestNo", p.get("strDriverRequestNo"),
                "Remarks", p.get("strDriverRequestRemarks"), "At", iso(now())));
        return res("strReturn", "1", "strMsg", "The passenger has been notified", "strStatus", o.get("Status"));
    }

    Map<String, Object> soap_TaxiNotificationReadMsg2(Map<String, String> p) {
        for (Map<String, Object> o : list("orders"))
            for (Map<String, Object> n : maps(o, "Notifications"))
                if (!p.get("strNotifyRECID").isEmpty() && p.get("strNotifyRECID").equals(n.get("NotifyRECID"))) {
                    n.put("IsNotifyMsgRead", "true");
                    n.put("NotifyMsgReadDate", iso(now()));
                    return res("strReturn", "1");
                }
        return res("strReturn", "0");
    }

    Map<String, Object> soap_TaxiLogOrderRead(Map<String, String> p) {
        return log("OrderRead", p, order(p.get("strOrderRECID")) != null);
    }

    Map<String, Object> soap_TaxiLogScreenShow(Map<String, String> p) {
        return log("ScreenShow", p, true);
    }

    Map<String, Object> soap_TaxiLogNewsRead(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        boolean ok = d != null && find("news", "RECID", p.get("strNewsRECID")) != null;
        if (ok && !strs(d, "NewsRead").contains(p.get("strNewsRECID"))) strs(d, "NewsRead").add(p.get("strNewsRECID"));
        return log("NewsRead", p, ok);
    }

    Map<String, Object> soap_DriverRate2(Map<String, String> p) {
        Map<String, Object> o = order(p.get("strOrderRECID"));
        boolean ok = o != null && "D".equals(o.get("Status")) && num(p.get("strRate")) != null;
        if (ok) o.put("Rating", res("Rate", p.get("strRate"), "Comment", p.get("strComment"), "PreComment", p.get("strPreComment"), "At", iso(now())));
        return res("strReturn", ok ? "1" : "0");
    }

    Map<String, Object> soap_DriverRequestUpdateFare2(Map<String, String> p) {
        Map<String, Object> o = order(p.get("strOrderRECID"));
        boolean ok = o != null && "O".equals(o.get("Status")) && num(p.get("strFare")) != null && find("paymentTypes", "PaymentType", p.get("strPaymentType")) != null;
        if (ok) {
            o.put("Fare", d(p.get("strFare")));
            o.put("Toll", d(p.get("strToll")));
            o.put("Tips", d(p.get("strTips")));
            o.put("FinalPaymentType", p.get("strPaymentType"));
        }
        return res("strReturn", ok ? "1" : "0");
    }

    Map<String, Object> soap_TaxiRequestDriverLocation(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        if (d == null) return res("strReturn", "0", "strErrMessage", "Driver not found");
        locate(d, p.get("strLatitude"), p.get("strLongitude"));
        d.put("Available", b(p.get("blnIsAvailable")));
        return res("strReturn", "1", "strErrMessage", "");
    }

    Map<String, Object> soap_TaxiUpdateOnlineStatus(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        if (d == null) return res("strReturn", "0", "strErrMessage", "Driver not found");
        d.put("Online", b(p.get("strIsOnline")));
        return res("strReturn", "1", "strErrMessage", "");
    }

    Map<String, Object> soap_TaxiSOSCreate2(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        if (d == null) return res("#text", "0");
        list("sos").add(res("SOSRECID", id("SOS"), "DriverRECID", d.get("DriverRECID"), "SOSDate", iso(now()), "SOSTaxiNo", d.get("TaxiNo"),
                "SOSAddress", p.get("strAddress"), "SOSMsg", p.get("strMessage"), "Lat", p.get("strLatitude"), "Lng", p.get("strLongitude")));
        return res("#text", "1");
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: chat

    Map<String, Object> soap_TaxiSendChat(Map<String, String> p) {
        Map<String, Object> o = order(p.get("strOrderRECID"));
        if (o == null || p.get("strMessage").isBlank()) return res("strReturn", "0");
        list("chat").add(res("RECID", id("CH"), "OrderRECID", o.get("OrderRECID"), "Message", p.get("strMessage"), "Sender", "D", "SendDate", iso(now())));
        return res("strReturn", "1");
    }

    Map<String, Object> soap_TaxiGetChat(Map<String, String> p) {
        Map<String, Object> o = order(p.get("strOrderRECID"));
        if (o == null) return res("strReturn", "0");
        o.put("ChatReadAt", iso(now()));
        return res("strReturn", "1", "objDT", rows(chat(o), c -> pick(c, "RECID", "Message", "Sender", "SendDate")));
    }

    /** The order's chat rows by send time, less those not yet due (a row's AfterSeconds counts from the order's confirmation). */
    private List<Map<String, Object>> chat(Map<String, Object> o) {
        return list("chat").stream().filter(c -> o.get("OrderRECID").equals(c.get("OrderRECID")) && c.get("AfterSeconds") == null)
                .sorted(Comparator.comparing(c -> s(c.get("SendDate")))).toList();
    }

    Map<String, Object> soap_TaxiGetPredefineChatList(Map<String, String> p) {
        return res("objDT", new Rows(byLanguage("predefinedChat", p.get("strLanguage")).stream().map(c -> pick(c, "Message", "ChatID")).toList(), true));
    }

    Map<String, Object> soap_PassGetCommentList(Map<String, String> p) {
        return res("objDT", new Rows(byLanguage("comments", p.get("strLanguage")).stream().map(c -> pick(c, "Rating", "Comment", "CommentID")).toList(), true));
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: payments, wallet and credit

    Map<String, Object> soap_TaxiGetOrderPaymentType3(Map<String, String> p) {
        String id = p.get("strOrderRECID");
        if (!id.isEmpty() && order(id) == null && find("streetHails", "StreetRECID", id) == null) return res("strReturn", "0");
        return res("strReturn", "1", "objDT", rows(list("paymentTypes").stream().filter(t -> t.get("Enabled") == null || b(t.get("Enabled"))).toList(),
                t -> pick(t, "PaymentType", "Title", "PaymentLink", "ScanQR", "ImgURL")));
    }

    Map<String, Object> soap_PassWalletPay3(Map<String, String> p) {
        Map<String, Object> o = order(p.get("strOrderRECID"));
        if (o == null) o = find("streetHails", "StreetRECID", p.get("strOrderRECID"));
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("strDriverRECID"));
        Double amt = num(p.get("strAmount"));
        String err = o == null || d == null ? "Order not found" : b(o.get("Paid")) ? "This order is already paid"
                : amt == null || amt <= 0 ? "Invalid amount" : find("paymentTypes", "PaymentType", p.get("strChannel")) == null ? "Payment type not accepted"
                : p.get("strBarcode").isBlank() ? "Invalid QR code" : null;
        if (err != null) return res("strReturn", "0", "strErrMessage", err);
        o.put("Paid", true);
        o.put("PaidAmount", amt);
        o.put("PaidBy", p.get("strChannel"));
        wallet(d, amt, "E-WALLET PAYMENT", "Complete", s(o.getOrDefault("OrderID", p.get("strProdDesc"))));
        return res("strReturn", "1", "strErrMessage", "");
    }

    Map<String, Object> soap_TaxiRequestCashoutSummary(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        boolean top = "TOPUP".equalsIgnoreCase(p.get("strCashoutType"));
        Double amt = num(p.get("strTotalRequestAmount"));
        String err = cashoutError(d, amt, top);
        double charge = top || err != null ? 0 : d(cfg("cashoutCharge"));
        double a = amt == null ? 0 : amt;
        return res("strReturn", err == null ? "1" : "0", "strTotalTransferAmount", money(err == null ? a - charge : 0), "strTotalCharge", money(charge),
                "strRequestDate", fmt(iso(now()), "dd-MM-yyyy hh:mm a"), "strErrMessage", err);
    }

    Map<String, Object> soap_TaxiRequestCashout(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        boolean top = "1".equals(p.get("strIsTopUp"));
        Double amt = num(p.get("strTotalRequestAmount"));
        String err = cashoutError(d, amt, top);
        if (err != null) return res("strReturn", "0", "strErrMessage", err);
        if (top) {
            d.put("TopUpCreditBal", d(d.get("TopUpCreditBal")) + amt);
            wallet(d, -amt, "TOP UP", "Complete", "");
        } else {
            Map<String, Object> w = wallet(d, -amt, "CASH OUT", "Pending", "");
            w.putAll(res("Charge", d(p.get("strTotalCharge")), "Transfer", d(p.get("strTotalTransferAmount")), "BankName", p.get("strBankName"),
                    "BankAccount", p.get("strBankAccount")));
        }
        return res("strReturn", "1", "strErrMessage", "");
    }

    private String cashoutError(Map<String, Object> d, Double amt, boolean top) {
        double min = d(cfg(top ? "minWalletTopUp" : "minWalletCashout"));
        return d == null ? "Driver not found" : amt == null || amt <= 0 ? "Invalid amount" : amt > d(d.get("CashBalance")) + 1e-9 ? "Insufficient e-wallet balance"
                : amt < min ? "The minimum amount is RM " + money(min) : null;
    }

    Map<String, Object> soap_TaxiRequestCashoutTransactions(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        LocalDate from = date(p.get("strDateFrom"), "dd-MM-yyyy"), to = date(p.get("strDateTo"), "dd-MM-yyyy");
        if (d == null || from == null || to == null) return res("strReturn", "0");
        List<Map<String, Object>> w = list("wallet").stream().filter(x -> d.get("DriverRECID").equals(x.get("DriverRECID"))
                && !t(x.get("CreateDate")).toLocalDate().isBefore(from) && !t(x.get("CreateDate")).toLocalDate().isAfter(to)).toList();
        double out = w.stream().filter(x -> "CASH OUT".equals(x.get("Type"))).mapToDouble(x -> d(x.get("DebitAmount"))).sum();
        return res("strReturn", "1", "objDT", rows(w, x -> res("RecordID", x.get("RecordID"), "PreviousBalance", money(d(x.get("PreviousBalance"))),
                "CurrentBalance", money(d(x.get("CurrentBalance"))), "CreditAmount", money(d(x.get("CreditAmount"))), "DebitAmount", money(d(x.get("DebitAmount"))),
                "Type", x.get("Type"), "CreateDate", fmt(x.get("CreateDate"), "dd-MM-yyyy hh:mm a"), "Status", x.get("Status"))),
                "strTotalCashBalance", money(d(d.get("CashBalance"))), "strTotalCashout", money(out));
    }

    Map<String, Object> soap_TaxiAddPayment2(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        Double amt = num(p.get("strTopupAmt"));
        if (d == null || amt == null || amt < d(cfg("minCreditTopUp")))
            return res("objDS", rows(List.of(res("ErrCode", "1", "ErrMsg", d == null ? "Driver not found" : "The minimum top-up is RM " + money(d(cfg("minCreditTopUp")))))));
        double gst = amt * d(cfg("gstPercent")) / 100, svc = d(cfg("serviceCharge"));
        Map<String, Object> pay = res("OrderID", id("TP"), "DriverRECID", d.get("DriverRECID"), "Amount", amt, "Channel", p.get("strChannel"),
                "GrandTotal", amt + gst + svc, "Status", "Pending", "CreatedAt", iso(now()));
        list("topUps").add(pay);
        Map<String, Object> r = res("ErrCode", "0", "ErrMsg", "", "OrderID", pay.get("OrderID"), "TotalTopUpWithGST", money(amt + gst),
                "GSTLabel", "GST " + cfg("gstPercent") + "%", "TotalGST", money(gst), "TotalServiceCharge", money(svc), "GrandTotal", money(amt + gst + svc),
                "TopupAmt", money(amt), "MOLBillName", d.get("DriverName"), "MOLBillDesc", "Credit top-up " + d.get("TaxiNo"));
        molFields(r, "MOLPasswd");
        return res("objDS", rows(List.of(r)));
    }

    Map<String, Object> soap_TaxiGetPaymentRet(Map<String, String> p) {
        Map<String, Object> pay = find("topUps", "OrderID", p.get("strOrderID"));
        String err = pay == null ? "Payment not found" : !"Pending".equals(pay.get("Status")) ? "Payment already processed"
                : !"00".equals(p.get("strStatus")) ? "Payment was not successful" : null;
        if (err == null) {
            Map<String, Object> d = find("drivers", "DriverRECID", s(pay.get("DriverRECID")));
            d.put("TopUpCreditBal", d(d.get("TopUpCreditBal")) + d(pay.get("Amount")));
            pay.putAll(res("Status", "Complete", "TransID", p.get("strTransID"), "PaidAt", iso(now())));
        } else if (pay != null && "Pending".equals(pay.get("Status"))) pay.put("Status", "Failed");
        String ret = err == null ? "1" : "0";
        return res("strReturn", ret, "strErrMsg", err, "objDS", rows(List.of(res("strReturn", ret, "ErrCode", ret.equals("1") ? "0" : "1", "ErrMsg", err))));
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: street hailing

    Map<String, Object> soap_GetPromoCode(Map<String, String> p) {
        Map<String, Object> c = null;
        for (Map<String, Object> x : list("promoCodes")) if (s(x.get("Code")).equalsIgnoreCase(p.get("strPromoCode").trim())) c = x;
        String err = c == null ? "Invalid promo code" : c.get("ExpiryDate") != null && t(c.get("ExpiryDate")).isBefore(now()) ? "This promo code has expired"
                : !s(c.get("State")).isEmpty() && !s(c.get("State")).equalsIgnoreCase(p.get("strState")) ? "This promo code is not valid in your area"
                : i(c.get("Used")) >= i(c.getOrDefault("MaxUse", Integer.MAX_VALUE)) ? "This promo code is fully redeemed" : null;
        if (err != null) return res("strReturn", "0", "strPromoCodeRECID", "", "strErrMessage", err, "strDiscount", "0.00", "strIsAliPayPromotion", "0");
        return res("strReturn", "1", "strPromoCodeRECID", c.get("RECID"), "strErrMessage", "", "strDiscount", money(d(c.get("Discount"))),
                "strIsAliPayPromotion", "ALIPAY".equals(c.get("PaymentType")) ? "1" : "0");
    }

    Map<String, Object> soap_CreateStreetHailing(Map<String, String> p) {
        Map<String, Object> d = drv(p), promo = find("promoCodes", "RECID", p.get("strPromoCodeRECID"));
        Double fare = num(p.get("strFare"));
        String err = d == null ? "Driver not found" : !"A".equals(status(d)) ? "Account is not active" : fare == null || fare <= 0 ? "Please key in the fare"
                : !p.get("strPromoCodeRECID").isEmpty() && promo == null ? "Invalid promo code"
                : find("paymentTypes", "PaymentType", p.get("strPaymentType")) == null ? "Payment type not accepted" : null;
        if (err != null) return res("strReturn", "0", "strStreetRECID", "", "strOrderID", "", "strErrMessage", err);
        if (promo != null) promo.put("Used", i(promo.get("Used")) + 1);
        String rec = id("SH");
        Map<String, Object> h = res("StreetRECID", rec, "OrderRECID", rec, "OrderID", "SH" + fmt(iso(now()), "yyMMdd") + rec.substring(2), "Driver", d.get("DriverRECID"),
                "Fare", fare, "Toll", d(p.get("strToll")), "Discount", d(p.get("strDiscount")), "TotalFare", d(p.get("strTotalFare")), "PaymentType", p.get("strPaymentType"),
                "PromoCodeRECID", p.get("strPromoCodeRECID"), "TaxiProductType", "Street Hailing", "AddFrom", label(nearest(s(d.get("Lat")), s(d.get("Lng")))), "AddTo", "",
                "Paid", false, "CreatedAt", iso(now()));
        list("streetHails").add(h);
        list("trips").add(trip(h, "COMPLETED", credit(d), fare, d(p.get("strToll")), 0, 0, p.get("strPaymentType")));
        return res("strReturn", "1", "strStreetRECID", rec, "strOrderID", h.get("OrderID"), "strErrMessage", "");
    }

    // ------------------------------------------------------------------------------------------
    // SOAP: history, lists and settings

    Map<String, Object> soap_TaxiBookingHistory6(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        LocalDate day = date(p.get("strDateFrom"), "dd/MMM/yyyy");
        if (d == null || day == null) return res("strReturn", "0", "intCnt", "0");
        String me = s(d.get("DriverRECID"));
        List<Map<String, Object>> list = trips(me, tr -> t(tr.get("Date")).toLocalDate().equals(day));
        List<Map<String, Object>> done = list.stream().filter(tr -> "COMPLETED".equals(tr.get("Status"))).toList();
        long month = trips(me, tr -> "COMPLETED".equals(tr.get("Status")) && t(tr.get("Date")).getMonth() == day.getMonth()
                && t(tr.get("Date")).getYear() == day.getYear()).size();
        return res("strReturn", "1", "intCnt", list.size(), "objDT", rows(list, tr -> res("OrderID", tr.get("OrderID"),
                        "OrderDate", fmt(tr.get("Date"), "dd/MM/yyyy"), "TaxiProductType", tr.get("TaxiProductType"),
                        "CreditDeduct", money(d(tr.get("CreditDeduct"))), "CreditAfter", money(d(tr.get("CreditAfter"))),
                        "BookingDate", fmt(tr.get("Date"), "dd MMM yyyy"), "BookingTime", fmt(tr.get("Date"), "hh:mm a"),
                        "CreditBefore", money(d(tr.get("CreditBefore"))), "CreditRefund", money(d(tr.get("CreditRefund"))), "Discount", money(d(tr.get("Discount"))),
                        "AddFrom", tr.get("AddFrom"), "AddTo", tr.get("AddTo"), "AddMid", tr.get("AddMid"), "Status", tr.get("Status"),
                        "UnlimitedToken", tf(b(tr.get("UnlimitedToken"))), "IsFixFare", b(tr.get("IsFixFare")) ? "1" : "0", "TotalFare", money(total(tr)),
                        "TotalFare2", money(d(tr.get("Fare2"))), "Toll", money(d(tr.get("Toll"))), "Tips", money(d(tr.get("Tips"))),
                        "PaymentType", tr.get("PaymentType"), "PaymentTypeImg", tr.get("PaymentTypeImg"))),
                "strTotalFare", money(done.stream().mapToDouble(Taxi::total).sum()),
                "strTotalFixedFare", money(done.stream().filter(tr -> b(tr.get("IsFixFare"))).mapToDouble(Taxi::total).sum()),
                "strTotalJob", done.size(), "strTotalMonthlyJob", month);
    }

    Map<String, Object> soap_TaxiGetAdvanceBooking(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        if (d == null) return res("strReturn", "0", "intCnt", "0");
        List<Map<String, Object>> a = maps(db, "advanceBookings").stream().filter(x -> d.get("DriverRECID").equals(x.get("DriverRECID"))
                && t(x.get("BookingDate")).isAfter(now())).sorted(Comparator.comparing(x -> s(x.get("BookingDate")))).toList();
        return res("strReturn", "1", "intCnt", a.size(), "objDT", rows(a, x -> res("BookDate", fmt(x.get("BookingDate"), "dd MMM yyyy"),
                "BookTime", fmt(x.get("BookingDate"), "hh:mm a"), "TaxiProductType", x.get("TaxiProductType"), "Fare", money(d(x.get("Fare"))),
                "Fare2", money(d(x.getOrDefault("Fare2", x.get("Fare")))), "AddFrom", x.get("AddFrom"), "AddTo", x.get("AddTo"), "AddMid", x.get("AddMid"),
                "IsFixFare", b(x.get("IsFixFare")) ? "TRUE" : "FALSE")));
    }

    Map<String, Object> soap_TaxiGetNews2(Map<String, String> p) {
        return res("strReturn", "1", "objDT", rows(maps(db, "news").stream().filter(n -> !t(n.get("PublishDate")).isAfter(now()))
                .sorted(Comparator.comparing((Map<String, Object> n) -> s(n.get("PublishDate"))).reversed()).toList(),
                n -> pick(n, "PublishDate", "NewsTitle", "NewsDesc", "NewsType", "NewsURL", "RECID", "NewsImage")));
    }

    Map<String, Object> soap_TaxiGetReminder(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        return res("strReturn", d == null ? "0" : "1", "objDT", rows(maps(db, "reminders").stream().filter(r -> d != null && d.get("DriverRECID").equals(r.get("DriverRECID"))).toList(),
                r -> res("ReminderDate", fmt(r.get("ExpiryDate"), "dd/MM/yyyy"), "Status", reminderStatus(r), "remindertype", r.get("remindertype"),
                        "ReminderTitle", r.get("ReminderTitle"), "ReminderDesc", r.get("ReminderDesc"))));
    }

    Map<String, Object> soap_TaxiGetProductType(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        return res("strReturn", d == null ? "0" : "1", "objDT", rows(d == null ? List.of() : maps(d, "Services"),
                x -> res("TaxiProductType", x.get("TaxiProductType"), "IsDriverEnable", tf(b(x.get("IsDriverEnable"))), "Icon", x.get("Icon"))));
    }

    Map<String, Object> soap_TaxiUpdateProductType(Map<String, String> p) {
        Map<String, Object> d = drv(p), svc = null;
        if (d != null) for (Map<String, Object> x : maps(d, "Services")) if (s(x.get("TaxiProductType")).equalsIgnoreCase(p.get("strProductType"))) svc = x;
        if (svc == null) return res("strReturn", "0", "strMessage", "This service is not available to you");
        svc.put("IsDriverEnable", b(p.get("blnIsEnable")));
        return res("strReturn", "1", "strMessage", "");
    }

    Map<String, Object> soap_TaxiGetBusyArea(Map<String, String> p) {
        return res("strReturn", drv(p) == null ? "0" : "1", "objDT", rows(maps(db, "busyAreas").stream()
                .filter(a -> p.get("strState").isEmpty() || s(a.get("State")).equalsIgnoreCase(p.get("strState"))).toList(), a -> pick(a, "Latitude", "Longitude")));
    }

    Map<String, Object> soap_TaxiGetState(Map<String, String> p) {
        Map<String, Object> pl = nearest(p.get("strLatitude"), p.get("strLongitude"));
        return pl == null ? res("strReturn", "0", "strState", "") : res("strReturn", "1", "strState", pl.get("state"));
    }

    Map<String, Object> soap_GetDriverReferralDetail(Map<String, String> p) {
        Map<String, Object> d = drv(p), r = d == null ? null : find("referrals", "DriverRECID", s(d.get("DriverRECID")));
        if (r == null) return res("strReturn", "0");
        return res("strReturn", "1", "strTotalReferral", r.get("TotalReferral"), "strTotalEarning", money(d(r.get("TotalEarning"))),
                "strReferralCode", r.get("ReferralCode"), "strLastUpdate", fmt(r.get("LastUpdate"), "dd MMM yyyy hh:mm a"), "strWeeklyTrip", r.get("WeeklyTrip"),
                "strWeeklyProfit", money(d(r.get("WeeklyProfit"))), "strWeeklyReferral", r.get("WeeklyReferral"));
    }

    Map<String, Object> soap_TaxiGetIncentiveMaster(Map<String, String> p) {
        Map<String, Object> d = drv(p);
        if (d == null) return res("strReturn", "0");
        String me = s(d.get("DriverRECID"));
        return res("strReturn", "1", "objDT", rows(list("incentives"), in -> {
            List<Map<String, Object>> all = rides(me, in, false), ok = rides(me, in, true);
            double fare = ok.stream().mapToDouble(tr -> d(tr.get("Fare"))).sum();
            boolean met = ok.size() >= i(in.get("MinTrip"));
            String next = "";
            for (String tier : s(in.get("TotalTarget")).split(",")) if (next.isEmpty() && num(tier) != null && num(tier) > ok.size()) next = tier.trim();
            return res("RECID", in.get("RECID"), "Title", in.get("Title"), "strStartDate", fmt(in.get("StartDate"), "dd/MM/yyyy"),
                    "strEndDate", fmt(in.get("EndDate"), "dd/MM/yyyy"), "IncentiveMonth", fmt(in.get("StartDate"), "MMM yyyy"), "ShortTitle", in.get("ShortTitle"),
                    "RideDescription", in.get("RideDescription"), "Description", in.get("Description"), "Description2", in.get("Description2"),
                    "TNCURL", in.get("TNCURL"), "TotalTrip", all.size(), "TotalQualifyTrip", ok.size(), "TotalQualifyFare", money(fare),
                    "TotalRebate", money(met ? fare * d(in.get("RebatePercentage")) / 100 : 0), "MinTrip", i(in.get("MinTrip")),
                    "MinFare", money(d(in.get("MinFare"))), "RebatePercentage", in.get("RebatePercentage"), "TotalTarget", in.get("TotalTarget"),
                    "RebateType", in.get("RebateType"), "CompleteDesc", next.isEmpty() ? "All targets reached" : (num(next).intValue() - ok.size()) + " more trips to reach " + next,
                    "TotalComplete", ok.size(), "IsCurrentActive", !now().isBefore(t(in.get("StartDate"))) && !now().isAfter(t(in.get("EndDate"))) ? "1" : "0");
        }));
    }

    Map<String, Object> soap_TaxiGetIncentiveQualifiedRide(Map<String, String> p) {
        Map<String, Object> d = drv(p), in = find("incentives", "RECID", p.get("strIncentiveRECID"));
        if (d == null || in == null) return res("strReturn", "0");
        return res("strReturn", "1", "objDT", rows(rides(s(d.get("DriverRECID")), in, true), tr -> res("RECID", tr.get("OrderRECID"),
                "BookingDate", fmt(tr.get("Date"), "dd MMM yyyy hh:mm a"), "AddFrom", tr.get("AddFrom"), "AddTo", tr.get("AddTo"), "Fare", money(d(tr.get("Fare"))))));
    }

    /** Completed trips in the incentive's period; qualified ones also reach its minimum fare. */
    private List<Map<String, Object>> rides(String me, Map<String, Object> in, boolean qualified) {
        return trips(me, tr -> "COMPLETED".equals(tr.get("Status")) && !t(tr.get("Date")).isBefore(t(in.get("StartDate")))
                && !t(tr.get("Date")).isAfter(t(in.get("EndDate"))) && (!qualified || d(tr.get("Fare")) >= d(in.get("MinFare"))));
    }

    // ------------------------------------------------------------------------------------------
    // JSON form pages (api/<page>.aspx)

    Map<String, Object> page_request_monthly_report(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("strDriverRECID"));
        LocalDate day = date(p.get("date"), "dd/MMM/yyyy");
        if (d == null || day == null) return res("status", "0", "errMessage", d == null ? "Driver not found" : "Invalid date");
        String me = s(d.get("DriverRECID")), ym = fmt(iso(day.atStartOfDay()), "yyyy-MM");
        List<Map<String, Object>> all = trips(me, tr -> fmt(tr.get("Date"), "yyyy-MM").equals(ym));
        Map<String, Object> x = new LinkedHashMap<>();
        for (Map<String, Object> e : list("monthlyExtras")) if (me.equals(e.get("DriverRECID")) && ym.equals(fmt(e.get("Month"), "yyyy-MM"))) x = e;
        List<Map<String, Object>> done = all.stream().filter(tr -> "COMPLETED".equals(tr.get("Status"))).toList();
        double fare = done.stream().mapToDouble(tr -> d(tr.get("Fare")) + d(tr.get("Toll"))).sum(), tips = done.stream().mapToDouble(tr -> d(tr.get("Tips"))).sum();
        double charge = all.stream().mapToDouble(tr -> d(tr.get("CreditDeduct")) - d(tr.get("CreditRefund"))).sum();
        double earn = fare + tips + d(x.get("Incentive")) + d(x.get("Adjustment")), ded = charge + d(x.get("RentalFee")) + d(x.get("Miscellaneous"));
        return res("status", "1", "totalFare", money(fare), "totalTips", money(tips), "totalIncentive", money(d(x.get("Incentive"))),
                "totalMiscellaneous", money(d(x.get("Miscellaneous"))), "totalCreditCharge", money(charge), "totalAdjustment", money(d(x.get("Adjustment"))),
                "totalRentalFee", money(d(x.get("RentalFee"))), "totalDeduction", money(ded), "totalEarning", money(earn), "totalEarningBal", money(earn - ded),
                "totalTrips", String.valueOf(done.size()), "driverName", s(d.get("DriverName")), "newIC", s(d.get("NewIC")), "taxiNo", s(d.get("TaxiNo")),
                "bankName", s(d.get("BankName")), "bankAccount", s(d.get("BankAccount")), "vehicleModel", s(d.get("TaxiModel")), "driverImage", s(d.get("DriverImage")));
    }

    Map<String, Object> page_request_weekly_report(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("strDriverRECID"));
        LocalDate day = date(p.get("date"), "dd/MMM/yyyy");
        if (d == null || day == null) return res("status", "0", "errMessage", d == null ? "Driver not found" : "Invalid date");
        String me = s(d.get("DriverRECID"));
        List<Map<String, Object>> weeks = new ArrayList<>();
        LocalDate first = day.withDayOfMonth(1), last = day.with(TemporalAdjusters.lastDayOfMonth());
        for (LocalDate mon = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); !mon.isAfter(last); mon = mon.plusWeeks(1)) {
            LocalDate from = mon.isBefore(first) ? first : mon, to = mon.plusDays(6).isAfter(last) ? last : mon.plusDays(6);
            List<Map<String, Object>> wk = trips(me, tr -> "COMPLETED".equals(tr.get("Status")) && !t(tr.get("Date")).toLocalDate().isBefore(from)
                    && !t(tr.get("Date")).toLocalDate().isAfter(to));
            Map<String, Object> w = res("reportDate", fmt(iso(from.atStartOfDay()), "dd MMM") + " - " + fmt(iso(to.atStartOfDay()), "dd MMM"),
                    "noOfWeek", String.valueOf(weeks.size() + 1));
            for (DayOfWeek dw : DayOfWeek.values())
                w.put(dw.name().substring(0, 3).toLowerCase(Locale.ENGLISH), String.valueOf(wk.stream().filter(tr -> t(tr.get("Date")).getDayOfWeek() == dw).count()));
            double fare = wk.stream().mapToDouble(tr -> d(tr.get("Fare")) + d(tr.get("Toll"))).sum(), tips = wk.stream().mapToDouble(tr -> d(tr.get("Tips"))).sum();
            w.putAll(res("totalEarning", money(fare + tips), "totalFare", money(fare), "totalTips", money(tips), "totalTrips", String.valueOf(wk.size()),
                    "totalIncentive", "0.00"));
            weeks.add(w);
        }
        return res("status", "1", "weekly", weeks);
    }

    Map<String, Object> page_send_monthly_report(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("DriverRECID"));
        LocalDate day = date(p.get("Date"), "dd/MM/yyyy");
        if (d == null || day == null || s(d.get("DriverEmail")).isEmpty())
            return res("status", "0", "errMessage", d == null ? "Driver not found" : day == null ? "Invalid date" : "No e-mail address on record");
        list("statements").add(res("DriverRECID", d.get("DriverRECID"), "Month", fmt(iso(day.atStartOfDay()), "yyyy-MM"), "Email", d.get("DriverEmail"), "SentAt", iso(now())));
        return res("status", "1", "errMessage", "");
    }

    Map<String, Object> page_request_rental_payment(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("DriverRECID"));
        Map<String, Object> r = d == null ? null : find("rentals", "DriverRECID", s(d.get("DriverRECID")));
        Double days = p.get("TotalDay").isEmpty() ? Double.valueOf(0) : num(p.get("TotalDay"));
        String err = r == null || !s(r.get("TaxiNo")).equals(p.get("TaxiNo")) ? "No rental record for this taxi" : days == null || days < 0 || days % 1 != 0 ? "Invalid number of days" : null;
        if (err != null) return res("status", "0", "errMessage", err, "rentalStatus", 0, "icNo", "", "totalAmount", "0.00", "totalDay", "0", "dayRate", "0.00", "refNo", "");
        int n = days.intValue() == 0 ? i(r.get("OutstandingDays")) : days.intValue();
        Map<String, Object> ref = res("RefNo", id("RF"), "DriverRECID", d.get("DriverRECID"), "Days", n, "Amount", n * d(r.get("DayRate")), "Status", "Open");
        list("rentalRequests").add(ref);
        return res("status", "1", "rentalStatus", 1, "icNo", s(d.get("NewIC")), "totalAmount", money(n * d(r.get("DayRate"))), "totalDay", String.valueOf(n),
                "dayRate", money(d(r.get("DayRate"))), "refNo", ref.get("RefNo"), "paymentTypeList", cfg("rentalPaymentTypes"));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> page_request_rental_payment_details(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", p.get("DriverRECID")), ref = find("rentalRequests", "RefNo", p.get("RefNo"));
        // The app's bank route (OnlineBankingFragment) sends "OB"; it is the rental type "FPX".
        String payType = "OB".equals(p.get("PaymentType")) ? "FPX" : p.get("PaymentType");
        boolean type = ((List<Map<String, Object>>) cfg("rentalPaymentTypes")).stream().anyMatch(x -> payType.equals(x.get("PaymentType")) && b(x.get("IsEnable")));
        String err = d == null || ref == null || !d.get("DriverRECID").equals(ref.get("DriverRECID")) ? "Rental request not found"
                : !"Open".equals(ref.get("Status")) ? "This rental request is already paid" : !type ? "Payment type not accepted" : null;
        if (err != null) return res("status", "0", "errMessage", err);
        double amt = d(ref.get("Amount")), gst = amt * d(cfg("gstPercent")) / 100, svc = d(cfg("serviceCharge"));
        String oid = id("RO");
        ref.putAll(res("OrderID", oid, "PaymentType", p.get("PaymentType"), "GrandTotal", amt + gst + svc));
        Map<String, Object> r = res("status", "1", "orderId", oid, "totalAmtWithGST", money(amt + gst), "totalGST", money(gst), "totalServiceCharge", money(svc),
                "grandTotal", money(amt + gst + svc), "MOLBillName", s(d.get("DriverName")), "MOLBillDesc", "Rental " + d.get("TaxiNo") + " " + ref.get("Days") + " day(s)",
                "DriverEmail", s(d.get("DriverEmail")), "TotalAmt", money(amt), "PaymentCode", p.get("PaymentType"), "DriverName", s(d.get("DriverName")),
                "GSTLabel", "GST " + cfg("gstPercent") + "%");
        molFields(r, "MOLPassword");
        return r;
    }

    Map<String, Object> page_rental_payment_ezWallet(Map<String, String> p) {
        Map<String, Object> ref = find("rentalRequests", "OrderID", p.get("OrderID")), d = find("drivers", "DriverRECID", p.get("DriverRECID"));
        String err = ref == null || d == null || !d.get("DriverRECID").equals(ref.get("DriverRECID")) ? "Order not found"
                : !"Open".equals(ref.get("Status")) ? "This rental request is already paid"
                : d(d.get("CashBalance")) + 1e-9 < d(ref.get("GrandTotal")) ? "Insufficient e-wallet balance" : null;
        if (err != null) return res("status", "0", "errMessage", err);
        Map<String, Object> r = find("rentals", "DriverRECID", s(d.get("DriverRECID")));
        r.put("OutstandingDays", Math.max(0, i(r.get("OutstandingDays")) - i(ref.get("Days"))));
        ref.putAll(res("Status", "Paid", "PaidAt", iso(now())));
        wallet(d, -d(ref.get("GrandTotal")), "RENTAL", "Complete", s(ref.get("OrderID")));
        return res("status", "1", "errMessage", "");
    }

    Map<String, Object> page_driver_upload_delivery_photo(Map<String, String> p) {
        Map<String, Object> o = order(p.get("OrderID"));
        if (o == null) o = find("orders", "OrderID", p.get("OrderID"));
        if (o == null || p.get("Image").isEmpty()) return res("status", "0", "errMessage", o == null ? "Order not found" : "No image");
        list("photos").add(res("OrderRECID", o.get("OrderRECID"), "SeqNo", p.get("SeqNo").isEmpty() ? "0" : p.get("SeqNo"), "Size", p.get("Image").length(), "At", iso(now())));
        return res("status", "1", "errMessage", "");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> page_request_ads_key(Map<String, String> p) {
        Map<String, Object> a = (Map<String, Object>) db.getOrDefault("adKeys", Map.of());
        if (!s(cfg("appSource")).equalsIgnoreCase(p.get("OperationName"))) return res("status", "0", "errMessage", "Unknown application");
        return res("status", "1", "projectKey", s(a.get("projectKey")), "errMessage", "", "googleAdsKey", a.getOrDefault("googleAdsKey", List.of()));
    }

    // ------------------------------------------------------------------------------------------
    // Map look-ups, Google-style JSON

    synchronized Map<String, Object> distanceMatrix(Map<String, String> q) {
        String[] from = q.get("origins").split("\\|"), to = q.get("destinations").split("\\|");
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> oa = new ArrayList<>(), da = new ArrayList<>();
        for (String f : from) {
            double[] a = point(f);
            oa.add(a == null ? f : addressAt(a));
            List<Map<String, Object>> els = new ArrayList<>();
            for (String dest : to) {
                double[] b = point(dest);
                if (rows.isEmpty()) da.add(b == null ? dest : addressAt(b));
                if (a == null || b == null) {
                    els.add(res("status", "NOT_FOUND"));
                    continue;
                }
                // Distance is the great-circle distance times the roadFactor setting, and time
                // follows from the avgSpeedKmh setting in duration. Google's Distance Matrix
                // service measures along the road network instead.
                double km = km(a[0], a[1], b[0], b[1]) * d(cfg("roadFactor"));
                String[] dur = duration(km);
                els.add(res("distance", res("text", String.format(Locale.US, "%.1f km", km), "value", Math.round(km * 1000)),
                        "duration", res("text", dur[0], "value", Long.parseLong(dur[1])), "status", "OK"));
            }
            rows.add(res("elements", els));
        }
        boolean bad = from.length == 0 || q.get("origins").isEmpty() || q.get("destinations").isEmpty();
        return res("destination_addresses", da, "origin_addresses", oa, "rows", bad ? List.of() : rows, "status", bad ? "INVALID_REQUEST" : "OK");
    }

    /** Reverse (latlng, or latitude and longitude) or forward (address) look-up in the data's places. */
    synchronized Map<String, Object> geocode(Map<String, String> q) {
        String ll = !q.get("latlng").isEmpty() ? q.get("latlng") : q.get("latitude").isEmpty() ? "" : q.get("latitude") + "," + q.get("longitude");
        double[] at = latLng(ll);
        // A forward look-up finds only the data's places, matched by name or label text, rather
        // than geocoding any address as Google's service does. A reverse look-up takes the nearest
        // place within the geocodeRadiusKm setting.
        Map<String, Object> pl = at != null ? nearest(String.valueOf(at[0]), String.valueOf(at[1])) : ll.isEmpty() && !q.get("address").isBlank() ? place(q.get("address")) : null;
        if (pl == null) return res("results", List.of(), "status", "ZERO_RESULTS");
        Map<String, Object> drv = find("drivers", "DriverRECID", q.get("did"));
        List<Map<String, Object>> comps = new ArrayList<>();
        String[][] parts = {{"street", "route"}, {"area", "sublocality"}, {"city", "locality"}, {"state", "administrative_area_level_1"},
            {"country", "country"}, {"postcode", "postal_code"}};
        for (String[] c : parts) if (!s(pl.get(c[0])).isEmpty())
            comps.add(res("long_name", pl.get(c[0]), "short_name", pl.getOrDefault(c[0] + "Short", pl.get(c[0])), "types", c[1].equals("postal_code") ? List.of(c[1]) : List.of(c[1], "political")));
        // The reply holds at most one result, always ROOFTOP and street_address, plus extra
        // top-level address, city, state and name keys. Google's Geocoding reply has no such
        // top-level keys and can list several results of varied types.
        return res("results", List.of(res("address_components", comps, "formatted_address", label(pl),
                        "geometry", res("location", res("lat", pl.get("lat"), "lng", pl.get("lng")), "location_type", "ROOFTOP"),
                        "place_id", pl.get("id"), "types", List.of("street_address"))), "status", "OK",
                "address", label(pl), "city", pl.get("city"), "state", pl.get("state"), "name", drv != null ? drv.get("DriverName") : pl.get("name"));
    }

    private String addressAt(double[] a) {
        Map<String, Object> pl = nearest(String.valueOf(a[0]), String.valueOf(a[1]));
        return pl == null ? a[0] + "," + a[1] : label(pl);
    }

    private static String label(Map<String, Object> pl) {
        if (pl == null) return "";
        return String.join(", ", List.of(s(pl.get("address")), (s(pl.get("postcode")) + " " + s(pl.get("city"))).trim(), s(pl.get("state")), s(pl.get("country"))));
    }

    private Map<String, Object> nearest(String lat, String lng) {
        Map<String, Object> best = null;
        double bestKm = d(cfg("geocodeRadiusKm"));
        for (Map<String, Object> pl : list("places")) {
            double km = km(lat, lng, pl.get("lat"), pl.get("lng"));
            if (km >= 0 && km <= bestKm) {
                best = pl;
                bestKm = km;
            }
        }
        return best;
    }

    private Map<String, Object> place(String text) {
        String want = text.toLowerCase(Locale.ENGLISH);
        for (Map<String, Object> pl : list("places"))
            if (want.contains(s(pl.get("name")).toLowerCase(Locale.ENGLISH)) || label(pl).toLowerCase(Locale.ENGLISH).contains(want)) return pl;
        return null;
    }

    /** "lat,lng" as numbers, or a known place named in the text; null if neither. */
    private double[] point(String s) {
        Map<String, Object> pl = latLng(s) != null || s.isBlank() ? null : place(s);
        return pl == null ? latLng(s) : new double[]{d(pl.get("lat")), d(pl.get("lng"))};
    }

    private static double[] latLng(String s) {
        String[] ll = s.split(",");
        return ll.length == 2 && num(ll[0]) != null && num(ll[1]) != null ? new double[]{num(ll[0]), num(ll[1])} : null;
    }

    /** Driving time at the data's average speed: {"7 mins", "420"}. */
    private String[] duration(double km) {
        long sec = Math.round(km / d(cfg("avgSpeedKmh")) * 3600);
        long min = Math.max(1, Math.round(sec / 60.0));
        return new String[]{min + (min == 1 ? " min" : " mins"), String.valueOf(sec)};
    }

    // ------------------------------------------------------------------------------------------
    // Shared rules

    private Map<String, Object> drv(Map<String, String> p) {
        Map<String, Object> d = find("drivers", "DriverRECID", first(p.get("strDriverRECID"), p.get("DriverRECID")));
        for (String k : new String[]{"strLoginID", "strLoginId", "strLogin"}) if (d == null) d = find("drivers", "LoginID", p.get(k));
        return d != null ? d : find("drivers", "TaxiNo", first(p.get("strTaxiNo"), p.get("TaxiNo")));
    }

    private Map<String, Object> order(String recid) {
        return find("orders", "OrderRECID", recid);
    }

    /** The request's order if it is assigned to the request's driver and in one of the given states. */
    private Map<String, Object> mine(Map<String, String> p, String... states) {
        Map<String, Object> o = order(p.get("strOrderRECID")), d = drv(p);
        if (o == null || d == null || !s(o.get("Driver")).equals(d.get("DriverRECID"))) return null;
        for (String st : states) if (st.equals(o.get("Status"))) return o;
        return null;
    }

    private Map<String, Object> active(String driver) {
        for (Map<String, Object> o : list("orders"))
            if (driver.equals(o.get("Driver")) && ("A".equals(o.get("Status")) || "O".equals(o.get("Status")))) return o;
        return null;
    }

    private boolean eligible(Map<String, Object> o, String driver) {
        List<String> to = strs(o, "OfferTo");
        return (to.isEmpty() || to.contains(driver)) && !strs(o, "Declined").contains(driver) && !strs(o, "Missed").contains(driver)
                && maps(o, "Bids").stream().noneMatch(x -> driver.equals(x.get("DriverRECID")));
    }

    /** The status the account has now; a suspension whose end has passed is lifted. */
    private String status(Map<String, Object> d) {
        if ("R".equals(d.get("Status")) && d.get("SuspendEndDate") != null && t(d.get("SuspendEndDate")).isBefore(now())) d.put("Status", "A");
        return s(d.get("Status"));
    }

    private static double credit(Map<String, Object> d) {
        return d(d.get("MonthlyCreditBal")) + d(d.get("TopUpCreditBal")) + d(d.get("RewardCreditBal"));
    }

    /** Takes credit from the reward, then the monthly, then the top-up balance; returns what was taken. */
    private static double deduct(Map<String, Object> d, double amt) {
        double left = amt;
        for (String k : new String[]{"RewardCreditBal", "MonthlyCreditBal", "TopUpCreditBal"}) {
            double take = Math.min(left, Math.max(0, d(d.get(k))));
            d.put(k, d(d.get(k)) - take);
            left -= take;
        }
        return amt - left;
    }

    private static void tally(Map<String, Object> d, boolean accepted) {
        if (d == null) return;
        d.put("Offered", i(d.get("Offered")) + 1);
        if (accepted) d.put("Accepted", i(d.get("Accepted")) + 1);
    }

    private static String acceptance(Map<String, Object> d) {
        int n = i(d.get("Offered"));
        return String.valueOf(n == 0 ? 100 : Math.round(100.0 * i(d.get("Accepted")) / n));
    }

    private static int reminderStatus(Map<String, Object> r) {
        return t(r.get("ExpiryDate")).isAfter(LocalDateTime.now().plusDays(30)) ? 1 : 0;
    }

    private Map<String, Object> wallet(Map<String, Object> d, double amt, String type, String status, String ref) {
        double before = d(d.get("CashBalance"));
        d.put("CashBalance", before + amt);
        Map<String, Object> w = res("RecordID", id("W"), "DriverRECID", d.get("DriverRECID"), "PreviousBalance", before, "CurrentBalance", before + amt,
                "CreditAmount", Math.max(0, amt), "DebitAmount", Math.max(0, -amt), "Type", type, "CreateDate", iso(now()), "Status", status, "Reference", ref);
        list("wallet").add(w);
        return w;
    }

    private Map<String, Object> trip(Map<String, Object> o, String status, double before, double fare, double toll, double tips, double refund, String pay) {
        Map<String, Object> pt = find("paymentTypes", "PaymentType", pay);
        double ded = d(o.get("CreditDeducted"));
        return res("OrderRECID", o.get("OrderRECID"), "OrderID", o.get("OrderID"), "DriverRECID", o.get("Driver"), "Date", iso(now()),
                "TaxiProductType", o.get("TaxiProductType"), "CreditBefore", before, "CreditDeduct", status.equals("REFUND") ? 0.0 : ded,
                "CreditAfter", before - (status.equals("REFUND") ? -refund : ded), "CreditRefund", refund, "Discount", d(o.get("Discount")),
                "AddFrom", o.get("AddFrom"), "AddTo", o.get("AddTo"), "AddMid", o.get("AddMid"), "Status", status, "UnlimitedToken", false,
                "IsFixFare", b(o.get("IsFixedFare")), "Fare", fare, "Toll", toll, "Tips", tips, "PaymentType", pay, "PaymentTypeImg", pt == null ? "" : pt.get("ImgURL"));
    }

    private static double total(Map<String, Object> tr) {
        return d(tr.get("Fare")) + d(tr.get("Toll")) + d(tr.get("Tips")) - d(tr.get("Discount"));
    }

    private List<Map<String, Object>> trips(String driver, Predicate<Map<String, Object>> f) {
        return list("trips").stream().filter(tr -> driver.equals(tr.get("DriverRECID")) && f.test(tr))
                .sorted(Comparator.comparing((Map<String, Object> tr) -> s(tr.get("Date"))).reversed()).toList();
    }

    private List<Map<String, Object>> byLanguage(String name, String lang) {
        String l = lang.length() >= 2 ? lang.substring(0, 2).toLowerCase(Locale.ENGLISH) : "en";
        List<Map<String, Object>> r = list(name).stream().filter(x -> l.equals(x.getOrDefault("Language", "en"))).toList();
        return r.isEmpty() ? list(name).stream().filter(x -> "en".equals(x.getOrDefault("Language", "en"))).toList() : r;
    }

    private Map<String, Object> log(String type, Map<String, String> p, boolean ok) {
        Map<String, Object> e = res("Type", type, "At", iso(now()));
        p.forEach((k, v) -> {
            if (!k.startsWith("#") && !k.equals("strAuthToken")) e.put(k, v);
        });
        list("logs").add(e);
        return res("strReturn", ok ? "1" : "0");
    }

    @SuppressWarnings("unchecked")
    private void molFields(Map<String, Object> r, String passwordName) {
        Map<String, Object> mol = (Map<String, Object>) cfg("mol");
        mol.forEach((k, v) -> r.putIfAbsent(k.equals("MOLPassword") ? passwordName : k, s(v)));
    }

    private static void locate(Map<String, Object> d, String lat, String lng) {
        if (num(lat) == null || num(lng) == null) return;
        d.put("Lat", num(lat));
        d.put("Lng", num(lng));
    }

    private static int cmpVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            Double p = k < x.length ? num(x[k]) : Double.valueOf(0), q = k < y.length ? num(y[k]) : Double.valueOf(0);
            int c = Double.compare(p == null ? 0 : p, q == null ? 0 : q);
            if (c != 0) return c;
        }
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // Data access and text forms

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) db.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Map<String, Object> m, String name) {
        return (List<Map<String, Object>>) m.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static List<String> strs(Map<String, Object> m, String name) {
        return (List<String>) m.computeIfAbsent(name, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String name) {
        return (Map<String, Object>) m.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private Object cfg(String key) {
        return ((Map<String, Object>) db.getOrDefault("settings", Map.of())).get(key);
    }

    private Map<String, Object> find(String list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Map<String, Object> m : list(list)) if (value.equals(s(m.get(key)))) return m;
        return null;
    }

    private static Rows rows(List<Map<String, Object>> rows) {
        return new Rows(rows, false);
    }

    private static Rows rows(List<Map<String, Object>> src, Function<Map<String, Object>, Map<String, Object>> f) {
        return new Rows(src.stream().map(f).toList(), false);
    }

    private static Map<String, Object> pick(Map<String, Object> m, String... cols) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String c : cols) r.put(c, m.get(c));
        return r;
    }

    static Map<String, Object> res(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
        return r;
    }

    private String id(String prefix) {
        return prefix + (++seq);
    }

    /** Text form of a value: "" for null, "true"/"false" for booleans, plain digits for numbers. */
    static String s(Object o) {
        if (o == null) return "";
        if (o instanceof Double || o instanceof Float) return BigDecimal.valueOf(((Number) o).doubleValue()).stripTrailingZeros().toPlainString();
        return o.toString();
    }

    private static Double num(String s) {
        return s != null && NUM.matcher(s.trim()).matches() ? Double.valueOf(s.trim()) : null;
    }

    /** A number from a value, or the first number in its text ("PROMO: MYR 5.00" gives 5); 0 if none. */
    private static double d(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        Matcher m = NUM.matcher(s(o));
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    private static int i(Object o) {
        return (int) Math.round(d(o));
    }

    private static boolean b(Object o) {
        return o instanceof Boolean x ? x : "true".equalsIgnoreCase(s(o).trim()) || "1".equals(s(o).trim());
    }

    private static String tf(boolean v) {
        return v ? "true" : "false";
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v + 0.0);
    }

    private static String first(String... xs) {
        for (String x : xs) if (x != null && !x.isEmpty()) return x;
        return "";
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    private static String iso(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static LocalDateTime t(Object iso) {
        return s(iso).isEmpty() ? LocalDateTime.MIN : LocalDateTime.parse(s(iso));
    }

    private static long secs(Object iso, LocalDateTime now) {
        return iso == null ? 0 : Duration.between(t(iso), now).getSeconds();
    }

    private static String fmt(Object iso, String pattern) {
        return s(iso).isEmpty() ? "" : t(iso).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    private static LocalDate date(String s, String pattern) {
        try {
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double km(Object lat1, Object lng1, Object lat2, Object lng2) {
        Double a = lat1 == null ? null : num(s(lat1)), b = lng1 == null ? null : num(s(lng1)), c = lat2 == null ? null : num(s(lat2)), e = lng2 == null ? null : num(s(lng2));
        if (a == null || b == null || c == null || e == null) return -1;
        double dLat = Math.toRadians(c - a), dLng = Math.toRadians(e - b);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a)) * Math.cos(Math.toRadians(c)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Data values such as "T-1 09:15" mean that time of day, one day before the server started. */
    @SuppressWarnings("unchecked")
    private static void relativeDates(Object node) {
        if (node instanceof Map<?, ?> m) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) m).entrySet()) {
                Matcher r = e.getValue() instanceof String v ? REL.matcher(v) : null;
                if (r != null && r.matches()) e.setValue(iso(LocalDate.now().plusDays(Integer.parseInt(r.group(1)))
                        .atTime(r.group(2) == null ? 0 : Integer.parseInt(r.group(2)), r.group(3) == null ? 0 : Integer.parseInt(r.group(3)))));
                else relativeDates(e.getValue());
            }
        } else if (node instanceof List<?> l) for (Object x : l) relativeDates(x);
    }
}
