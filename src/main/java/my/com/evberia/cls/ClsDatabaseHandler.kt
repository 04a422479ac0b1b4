/*
 * Keeps a driver's profile and a list of news record ids in a local SQLite database through
 * SQLiteOpenHelper, which runs onCreate the first time the file is opened and onUpgrade when
 * DATABASE_VERSION is higher than the stored version. Writers fill ContentValues from an
 * ObjProfile or from loose strings. Readers run raw SELECTs and copy columns back by position, and
 * each public method opens the database, does one operation and closes it again. The profile table
 * is treated as one row: status and logout updates address id 1, while the profile getter copies
 * every row it finds into one object, so the last row read wins. Inserts and table creation catch
 * errors and report them to Crashlytics and the log, whereas updates, deletes and queries let
 * SQLite errors reach the caller.
 */
package my.com.evberia.cls

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.obj.ObjProfile

/**
 * The context goes straight to SQLiteOpenHelper, and no database file is opened until
 * writableDatabase or readableDatabase is first used.
 */
class ClsDatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    //region Database Variables
    companion object{
        /**
         * File name of the database in the app's private databases directory.
         */
        private const val DATABASE_NAME = "EvbeRia"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and that
         * drops both tables, so stored profile and news rows are lost; for example a device at 10
         * opening version 11 starts with empty tables.
         */
        private const val DATABASE_VERSION = 11
        private const val TABLE_PROFILE = "tblProfile"
        private const val TABLE_NEWS = "tblNews"

        /**
         * Column names used by onCreate and the ContentValues writers. The profile getter and the
         * news queries spell column names as literals instead, so renaming a value here also means
         * editing those SELECT strings, or the query fails with no such column.
         */
        private const val KEY_PROFILE_ID = "id"
        private const val KEY_PROFILE_LOGINID = "LoginID"
        private const val KEY_PROFILE_TAXINO = "TaxiNo"
        private const val KEY_PROFILE_STATUS = "Status"
        private const val KEY_PROFILE_DRIVER_NAME = "DriverName"
        private const val KEY_PROFILE_CREDIT = "Credit"
        private const val KEY_PROFILE_TOTAL_PENDING_ORDER = "TotalPendingOrder"
        private const val KEY_PROFILE_ORDER_RECID = "OrderRECID"
        private const val KEY_PROFILE_DRIVER_RECID = "DriverRECID"
        private const val KEY_PROFILE_DRIVER_MESSAGE = "DriverMessage"
        private const val KEY_PROFILE_FROM = "FromAddr"
        private const val KEY_PROFILE_TO = "ToAddr"
        private const val KEY_PROFILE_BOOKING_DATE = "BookingDate"
        private const val KEY_PROFILE_ORDER_NO = "OrderNo"
        private const val KEY_PROFILE_ADD_FROM_LAT = "AddFromLat"
        private const val KEY_PROFILE_ADD_FROM_LNG = "AddFromLng"
        private const val KEY_PROFILE_ADD_TO_LAT = "AddToLat"
        private const val KEY_PROFILE_ADD_TO_LNG = "AddToLng"
        private const val KEY_PROFILE_IS_ADVANCE_BOOKING = "IsAdvanceBooking"
        private const val KEY_PROFILE_PICKUP_DATE = "PickUpDate"
        private const val KEY_PROFILE_IS_CURRENT_ORDER = "IsCurrentOrder"
        private const val KEY_PROFILE_IS_PICKUP = "IsPickUp"
        private const val KEY_PROFILE_IS_DROPOFF = "IsDropOff"
        private const val KEY_PROFILE_REG_MOBILE = "RegMobile"
        /**
         * The stored column name is IsNoLimitTokem as written, and the literal SELECT in the
         * profile getter uses the same spelling, so both must stay in step.
         */
        private const val KEY_PROFILE_IS_NO_LIMIT_TOKEN = "IsNoLimitTokem"
        private const val KEY_PROFILE_APP_VERSION = "AppVersion"
        private const val KEY_PROFILE_DEVICE_PASS_KEY = "DevicePassKey"
        private const val KEY_PROFILE_NOTIFY_RECID = "NotifyRECID"
        private const val KEY_PROFILE_NOTIFY_STATUS = "NotifyStatus"
        private const val KEY_PROFILE_NOTIFY_NO = "NotifyNo"
        /**
         * Constant name and column value differ (MsgNotifyDate), and the getter reads this column
         * at position 30 by that column name.
         */
        private const val KEY_PROFILE_MSG_READ_DATE = "MsgNotifyDate"
        private const val KEY_PROFILE_PAYMENT_REMINDER = "PaymentReminder"
        private const val KEY_PROFILE_SERVER_DATE = "ServerDate"
        private const val KEY_PROFILE_LAST_LOGIN_DATE = "LastLoginDate"
        private const val KEY_PROFILE_CREATE_DATE = "CreateDate"
        private const val KEY_PROFILE_IS_LOGIN = "IsLogin"
        private const val KEY_PROFILE_PASSWORD = "Password"
        private const val KEY_PROFILE_IMAGE = "DriverImage"
        private const val KEY_PROFILE_REWARD_POINT = "RewardPoint"
        private const val KEY_PROFILE_MONTHLY_CREDIT_BAL = "MonthlyCreditBal"
        private const val KEY_PROFILE_TOPUP_CREDIT_BAL = "TopupCreditBal"
        private const val KEY_PROFILE_REWARD_CREDIT_BAL = "RewardCreditBal"
        private const val KEY_PROFILE_IS_IGNORE_DISTANCE = "IsIgnoreDistance"
        private const val KEY_PROFILE_REWARD_POINT_PERCENT = "RewardPointPercent"
        private const val KEY_PROFILE_TAXI_MODEL = "TaxiModel"
        private const val KEY_PROFILE_TAXI_TYPE = "TaxiType"
        private const val KEY_PROFILE_MID = "MidAddr"
        private const val KEY_PROFILE_ADD_MID_LAT = "AddMidLat"
        private const val KEY_PROFILE_ADD_MID_LNG = "AddMidLng"
        private const val KEY_PROFILE_DROPOFF_COUNT = "DropOffCount"
        private const val KEY_PROFILE_IS_REACH_MID = "IsReachMid"
        private const val KEY_PROFILE_DRIVER_EVP_NO = "DriverEVPNo"


        /**
         * news_id is the rowid alias of tblNews, and news_recid holds the string passed to
         * addNews; deleteNews and allNews name news_recid literally.
         */
        private const val KEY_NEWS_ID = "news_id"
        private const val KEY_NEWS_RECID = "news_recid"
    }
//endregion

    override fun onCreate(db: SQLiteDatabase) {
        try{
            // Profile fields are TEXT except the three WIBLEWIBLE columns. id is INTEGER PRIMARY
            // KEY, so it aliases the rowid and SQLite fills it in when addProfile leaves it out.
            // Under SQLite's affinity rules a type name containing none of INT, CHAR, CLOB, TEXT,
            // BLOB, REAL, FLOA or DOUB gets NUMERIC affinity, so numeric-looking text in those
            // columns may be stored as a number. The getter selects columns by name, so the order
            // here does not need to match its indexes.
            val CREATE_PROFILE_TABLE = (" CREATE TABLE " + TABLE_PROFILE + "("
                    + KEY_PROFILE_ID + " INTEGER PRIMARY KEY,"
                    + KEY_PROFILE_LOGINID + " TEXT,"
                    + KEY_PROFILE_TAXINO + " TEXT,"
                    + KEY_PROFILE_STATUS + " TEXT,"
                    + KEY_PROFILE_DRIVER_NAME + " TEXT,"
                    + KEY_PROFILE_CREDIT + " TEXT,"
                    + KEY_PROFILE_TOTAL_PENDING_ORDER + " TEXT,"
                    + KEY_PROFILE_ORDER_RECID + " WIBLEWIBLE,"
                    + KEY_PROFILE_DRIVER_RECID + " WIBLEWIBLE,"
                    + KEY_PROFILE_DRIVER_MESSAGE + " TEXT,"
                    + KEY_PROFILE_FROM + " TEXT,"
                    + KEY_PROFILE_TO + " TEXT,"
                    + KEY_PROFILE_BOOKING_DATE + " TEXT,"
                    + KEY_PROFILE_ORDER_NO + " TEXT,"
                    + KEY_PROFILE_ADD_FROM_LAT + " TEXT,"
                    + KEY_PROFILE_ADD_FROM_LNG + " TEXT,"
                    + KEY_PROFILE_ADD_TO_LAT + " TEXT,"
                    + KEY_PROFILE_ADD_TO_LNG + " TEXT,"
                    + KEY_PROFILE_IS_ADVANCE_BOOKING + " TEXT,"
                    + KEY_PROFILE_PICKUP_DATE + " TEXT,"
                    + KEY_PROFILE_IS_CURRENT_ORDER + " TEXT,"
                    + KEY_PROFILE_IS_PICKUP + " TEXT,"
                    + KEY_PROFILE_IS_DROPOFF + " TEXT,"
                    + KEY_PROFILE_REG_MOBILE + " TEXT,"
                    + KEY_PROFILE_IS_NO_LIMIT_TOKEN + " TEXT,"
                    + KEY_PROFILE_APP_VERSION + " TEXT,"
                    + KEY_PROFILE_DEVICE_PASS_KEY + " TEXT,"
                    + KEY_PROFILE_NOTIFY_RECID + " WIBLEWIBLE,"
                    + KEY_PROFILE_NOTIFY_STATUS + " TEXT,"
                    + KEY_PROFILE_NOTIFY_NO + " TEXT,"
                    + KEY_PROFILE_MSG_READ_DATE + " TEXT,"
                    + KEY_PROFILE_PAYMENT_REMINDER + " TEXT,"
                    + KEY_PROFILE_SERVER_DATE + " TEXT,"
                    + KEY_PROFILE_LAST_LOGIN_DATE + " TEXT,"
                    + KEY_PROFILE_CREATE_DATE + " TEXT,"
                    + KEY_PROFILE_IS_LOGIN + " TEXT,"
                    + KEY_PROFILE_PASSWORD + " TEXT, "
                    + KEY_PROFILE_IMAGE + " TEXT, "
                    + KEY_PROFILE_REWARD_POINT + " TEXT, "
                    + KEY_PROFILE_MONTHLY_CREDIT_BAL + " TEXT, "
                    + KEY_PROFILE_TOPUP_CREDIT_BAL + " TEXT, "
                    + KEY_PROFILE_REWARD_CREDIT_BAL + " TEXT, "
                    + KEY_PROFILE_IS_IGNORE_DISTANCE + " TEXT,"
                    + KEY_PROFILE_REWARD_POINT_PERCENT + " TEXT, "
                    + KEY_PROFILE_TAXI_MODEL + " TEXT, "
                    + KEY_PROFILE_TAXI_TYPE + " TEXT, "
                    + KEY_PROFILE_MID + " TEXT, "
                    + KEY_PROFILE_ADD_MID_LAT + " TEXT, "
                    + KEY_PROFILE_ADD_MID_LNG + " TEXT, "
                    + KEY_PROFILE_DROPOFF_COUNT + " TEXT, "
                    + KEY_PROFILE_IS_REACH_MID + " TEXT, "
                    + KEY_PROFILE_DRIVER_EVP_NO + " TEXT"
                    + ") ")
            // Each execSQL runs one statement, so the profile table is created before the news
            // statement is even attempted.
            db.execSQL(CREATE_PROFILE_TABLE)

            val CREATE_NEWS_TABLE = (" CREATE TABLE " + TABLE_NEWS + "("
                    + KEY_NEWS_ID + " INTEGER PRIMARY KEY, "
                    + KEY_NEWS_RECID + " WIBLEWIBLE"
                    + ")")
            db.execSQL(CREATE_NEWS_TABLE)
        }catch (e: Exception){
            // The exception is recorded and logged but not rethrown, so the open call that
            // triggered onCreate returns normally.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
    }

    /**
     * oldVersion and newVersion are not consulted: any upgrade drops both tables and rebuilds them
     * empty, and no rows are migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF EXISTS lets the drop succeed even when a table is not present.
        db.execSQL(" DROP TABLE IF EXISTS $TABLE_PROFILE")
        db.execSQL(" DROP TABLE IF EXISTS $TABLE_NEWS")

        // Rebuilds the schema with the same statements used on a fresh install, so fresh and
        // upgraded databases end with identical tables.
        onCreate(db)
    }

    /**
     * Empties tblProfile without dropping it. Without AUTOINCREMENT, SQLite gives a new row one
     * more than the largest rowid, or 1 when there is none, so the next addProfile on the emptied
     * table gets id 1, the id the status and logout updates target.
     */
    fun deleteAllProfile(){
        val db = this.writableDatabase
        // The delete is committed only if setTransactionSuccessful runs; if execSQL throws,
        // endTransaction rolls it back and the exception propagates to the caller.
        db.beginTransaction()
        try{
            db.execSQL(" DELETE FROM $TABLE_PROFILE")
            db.setTransactionSuccessful()
        }finally{
            db.endTransaction()
        }

        // Sits outside the finally, so it runs only when the delete path did not throw.
        db.close()
    }
    //region Add
    fun addProfile(profile: ObjProfile){
        // Errors during open or insert are recorded and logged here, so the caller cannot tell
        // whether the row was written.
        try{
            val db = this.writableDatabase
            // use closes the database when the block ends, including when the insert throws.
            db.use{
                // id is not put, so SQLite assigns it; a null property puts NULL into its column.
                val values = ContentValues()
                values.put(KEY_PROFILE_LOGINID, profile.loginID)
                values.put(KEY_PROFILE_TAXINO, profile.taxiNo)
                values.put(KEY_PROFILE_STATUS, profile.status)
                values.put(KEY_PROFILE_DRIVER_NAME, profile.driverName)
                values.put(KEY_PROFILE_DRIVER_EVP_NO, profile.driverEVPNo)
                values.put(KEY_PROFILE_CREDIT, profile.credit)
                values.put(KEY_PROFILE_TOTAL_PENDING_ORDER, profile.totalPendingOrder)
                values.put(KEY_PROFILE_ORDER_RECID, profile.orderRECID)
                values.put(KEY_PROFILE_DRIVER_RECID, profile.driverRECID)
                values.put(KEY_PROFILE_DRIVER_MESSAGE, profile.driverMessage)
                values.put(KEY_PROFILE_FROM, profile.from)
                values.put(KEY_PROFILE_TO, profile.to)
                values.put(KEY_PROFILE_BOOKING_DATE, profile.bookingDate)
                values.put(KEY_PROFILE_ORDER_NO, profile.orderNo)
                values.put(KEY_PROFILE_ADD_FROM_LAT, profile.addFromLat)
                values.put(KEY_PROFILE_ADD_FROM_LNG, profile.addFromLng)
                values.put(KEY_PROFILE_ADD_TO_LAT, profile.addToLat)
                values.put(KEY_PROFILE_ADD_TO_LNG, profile.addToLng)
                values.put(KEY_PROFILE_IS_ADVANCE_BOOKING, profile.isAdvanceBooking)
                values.put(KEY_PROFILE_PICKUP_DATE, profile.pickUpDate)
                values.put(KEY_PROFILE_IS_CURRENT_ORDER, profile.isCurrentOrder)
                values.put(KEY_PROFILE_IS_PICKUP, profile.isPickUp)
                values.put(KEY_PROFILE_IS_DROPOFF, profile.isDropOff)
                values.put(KEY_PROFILE_REG_MOBILE, profile.regMobile)
                values.put(KEY_PROFILE_IS_NO_LIMIT_TOKEN, profile.isNoLimitToken)
                values.put(KEY_PROFILE_APP_VERSION, profile.appVersion)
                values.put(KEY_PROFILE_DEVICE_PASS_KEY, profile.devicePassKey)
                values.put(KEY_PROFILE_NOTIFY_RECID, profile.notifyRECID)
                values.put(KEY_PROFILE_NOTIFY_STATUS, profile.notifyStatus)
                values.put(KEY_PROFILE_NOTIFY_NO, profile.notifyNo)
                values.put(KEY_PROFILE_MSG_READ_DATE, profile.msgReadDate)
                values.put(KEY_PROFILE_PAYMENT_REMINDER, profile.paymentReminder)
                values.put(KEY_PROFILE_SERVER_DATE, profile.serverDate)
                values.put(KEY_PROFILE_LAST_LOGIN_DATE, profile.lastLoginDate)
                values.put(KEY_PROFILE_CREATE_DATE, profile.createDate)
                values.put(KEY_PROFILE_IS_LOGIN, profile.isLogin)
                values.put(KEY_PROFILE_PASSWORD, profile.password)
                values.put(KEY_PROFILE_IMAGE, profile.driverImage)
                values.put(KEY_PROFILE_REWARD_POINT, profile.rewardPoint)
                values.put(KEY_PROFILE_MONTHLY_CREDIT_BAL, profile.monthlyCreditBal)
                values.put(KEY_PROFILE_TOPUP_CREDIT_BAL, profile.topupCreditBal)
                values.put(KEY_PROFILE_REWARD_CREDIT_BAL, profile.rewardCreditBal)
                // The integer form intIsIgnoreDistance goes into a TEXT column, where it is kept
                // as text and later parsed back with Integer.parseInt.
                values.put(KEY_PROFILE_IS_IGNORE_DISTANCE, profile.intIsIgnoreDistance)
                values.put(KEY_PROFILE_REWARD_POINT_PERCENT, profile.rewardPointPercent)
                values.put(KEY_PROFILE_TAXI_MODEL, profile.taxiModel)
                values.put(KEY_PROFILE_TAXI_TYPE, profile.taxiType)
                values.put(KEY_PROFILE_MID, profile.mid)
                values.put(KEY_PROFILE_ADD_MID_LAT, profile.addMidLat)
                values.put(KEY_PROFILE_ADD_MID_LNG, profile.addMidLng)
                values.put(KEY_PROFILE_DROPOFF_COUNT, profile.dropOffCount)
                values.put(KEY_PROFILE_IS_REACH_MID, profile.isReachMid)

                // insertOrThrow raises an exception on failure instead of returning -1, and that
                // exception lands in one of the catch blocks below.
                db.insertOrThrow(TABLE_PROFILE, null, values)
                db.close()
            }
        }catch (ex: SQLiteException){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.w(this.javaClass.simpleName, "" + ex.message)
        }catch (e: Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.w(this.javaClass.simpleName, "" + e.message)
        }
    }

    /**
     * Stores one news record id per call. The same string can be added twice, and deleteNews then
     * removes all of those rows together.
     */
    fun addNews(strNews: String){
        try{
            val db = this.writableDatabase
            db.use{
                val values = ContentValues()
                values.put(KEY_NEWS_RECID, strNews)
                db.insertOrThrow(TABLE_NEWS, null, values)
                db.close()
            }
        }catch (ex: SQLiteException){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }catch (e: Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
    }
    //endregion

    //region Update
    fun updateProfileStatus(
            strStatus: String,
            strCredit: String?,
            strRewardPoint: String?,
            strRewardPointPercent: String?,
            strMonthlyCreditBal: String?,
            strTopupCreditBal: String?,
            strRewardCreditBal: String?
    ): Int{
        // Unlike the insert methods, this has no catch, so a SQLite error while opening or
        // updating reaches the caller.
        val db = this.writableDatabase
        // The value of use is the update count: 1 when the row with id 1 exists, and 0 when the
        // table is empty or holds only other ids.
        return db.use{
            val values = ContentValues()
            values.put(KEY_PROFILE_STATUS, strStatus)
            // Each nullable argument is written as given, so passing null sets that column to NULL
            // instead of keeping its old value; a caller that wants to keep a value must pass it
            // back in.
            values.put(KEY_PROFILE_CREDIT, strCredit)
            values.put(KEY_PROFILE_REWARD_POINT, strRewardPoint)
            values.put(KEY_PROFILE_REWARD_POINT_PERCENT, strRewardPointPercent)
            values.put(KEY_PROFILE_MONTHLY_CREDIT_BAL, strMonthlyCreditBal)
            values.put(KEY_PROFILE_TOPUP_CREDIT_BAL, strTopupCreditBal)
            values.put(KEY_PROFILE_REWARD_CREDIT_BAL, strRewardCreditBal)

            // Targets id 1 through a bound argument, and only the seven columns above change.
            db.update(TABLE_PROFILE, values, KEY_PROFILE_ID + " = ?", arrayOf("1"))
        }
    }

    /**
     * Returns the number of rows changed, 1 when a row matches profile.id and 0 otherwise; no row
     * is inserted when none matches.
     */
    fun updateProfile(profile: ObjProfile) : Int{
        val db = this.writableDatabase
        return db.use{
            // Writes the same columns as addProfile except DriverEVPNo, TaxiModel, TaxiType,
            // MidAddr, AddMidLat, AddMidLng, DropOffCount and IsReachMid, which keep their stored
            // values.
            val values = ContentValues()
            values.put(KEY_PROFILE_LOGINID, profile.loginID)
            values.put(KEY_PROFILE_TAXINO, profile.taxiNo)
            values.put(KEY_PROFILE_STATUS, profile.status)
            values.put(KEY_PROFILE_DRIVER_NAME, profile.driverName)
            values.put(KEY_PROFILE_CREDIT, profile.credit)
            values.put(KEY_PROFILE_TOTAL_PENDING_ORDER, profile.totalPendingOrder)
            values.put(KEY_PROFILE_ORDER_RECID, profile.orderRECID)
            values.put(KEY_PROFILE_DRIVER_RECID, profile.driverRECID)
            values.put(KEY_PROFILE_DRIVER_MESSAGE, profile.driverMessage)
            values.put(KEY_PROFILE_FROM, profile.from)
            values.put(KEY_PROFILE_TO, profile.to)
            values.put(KEY_PROFILE_BOOKING_DATE, profile.bookingDate)
            values.put(KEY_PROFILE_ORDER_NO, profile.orderNo)
            values.put(KEY_PROFILE_ADD_FROM_LAT, profile.addFromLat)
            values.put(KEY_PROFILE_ADD_FROM_LNG, profile.addFromLng)
            values.put(KEY_PROFILE_ADD_TO_LAT, profile.addToLat)
            values.put(KEY_PROFILE_ADD_TO_LNG, profile.addToLng)
            values.put(KEY_PROFILE_IS_ADVANCE_BOOKING, profile.isAdvanceBooking)
            values.put(KEY_PROFILE_PICKUP_DATE, profile.pickUpDate)
            values.put(KEY_PROFILE_IS_CURRENT_ORDER, profile.isCurrentOrder)
            values.put(KEY_PROFILE_IS_PICKUP, profile.isPickUp)
            values.put(KEY_PROFILE_IS_DROPOFF, profile.isDropOff)
            values.put(KEY_PROFILE_REG_MOBILE, profile.regMobile)
            values.put(KEY_PROFILE_IS_NO_LIMIT_TOKEN, profile.isNoLimitToken)
            values.put(KEY_PROFILE_APP_VERSION, profile.appVersion)
            values.put(KEY_PROFILE_DEVICE_PASS_KEY, profile.devicePassKey)
            values.put(KEY_PROFILE_NOTIFY_RECID, profile.notifyRECID)
            values.put(KEY_PROFILE_NOTIFY_STATUS, profile.notifyStatus)
            values.put(KEY_PROFILE_NOTIFY_NO, profile.notifyNo)
            values.put(KEY_PROFILE_MSG_READ_DATE, profile.msgReadDate)
            values.put(KEY_PROFILE_PAYMENT_REMINDER, profile.paymentReminder)
            values.put(KEY_PROFILE_SERVER_DATE, profile.serverDate)
            values.put(KEY_PROFILE_LAST_LOGIN_DATE, profile.lastLoginDate)
            values.put(KEY_PROFILE_CREATE_DATE, profile.createDate)
            values.put(KEY_PROFILE_IS_LOGIN, profile.isLogin)
            values.put(KEY_PROFILE_PASSWORD, profile.password)
            values.put(KEY_PROFILE_IMAGE, profile.driverImage)
            values.put(KEY_PROFILE_REWARD_POINT, profile.rewardPoint)
            values.put(KEY_PROFILE_REWARD_POINT_PERCENT, profile.rewardPointPercent)
            values.put(KEY_PROFILE_MONTHLY_CREDIT_BAL, profile.monthlyCreditBal)
            values.put(KEY_PROFILE_TOPUP_CREDIT_BAL, profile.topupCreditBal)
            values.put(KEY_PROFILE_REWARD_CREDIT_BAL, profile.rewardCreditBal)
            values.put(KEY_PROFILE_IS_IGNORE_DISTANCE, profile.intIsIgnoreDistance)

            // The id is turned into text for the bound argument and matched against the integer
            // key column.
            db.update(TABLE_PROFILE, values, KEY_PROFILE_ID + " = ?", arrayOf(profile.id.toString()))
        }
    }

    /**
     * Clears only the login flag on row 1 and leaves every other profile column in place; returns
     * 1 if that row exists, else 0.
     */
    fun LogoutProfile() : Int{
        val db = this.writableDatabase
        return db.use{
            val values = ContentValues()

            // The Int 0 is stored as text "0" under the column's TEXT affinity, and the getter's
            // Integer.parseInt reads it back as 0.
            values.put(KEY_PROFILE_IS_LOGIN, 0)

            db.update(TABLE_PROFILE, values, KEY_PROFILE_ID + " = ?", arrayOf("1"))
        }
    }
    //endregion

    //region Get
    val profile: ObjProfile get() {
        // Builds a new object on each access, so every read of this property runs the query; with
        // an empty table the result holds only ObjProfile's default values.
        val _objProfile = ObjProfile()
        val db = this.readableDatabase

        // The order of names here fixes the index used by each getString below, so adding a column
        // in the middle shifts every later index.
        val strSelect =
            (" SELECT id, LoginID, TaxiNo, Status, DriverName, Credit, TotalPendingOrder, OrderRECID, DriverRECID, DriverMessage, FromAddr, ToAddr, BookingDate, OrderNo, AddFromLat, AddFromLng, AddToLat, AddToLng, IsAdvanceBooking, PickUpDate, IsCurrentOrder, IsPickUp, IsDropOff, RegMobile, IsNoLimitTokem, AppVersion, DevicePassKey, NotifyRECID, NotifyStatus, NotifyNo, MsgNotifyDate, PaymentReminder, ServerDate, LastLoginDate, CreateDate, IsLogin, Password, DriverImage, RewardPoint, MonthlyCreditBal, TopupCreditBal, RewardCreditBal, IsIgnoreDistance, RewardPointPercent, TaxiModel, TaxiType, MidAddr, AddMidLat, AddMidLng, DropOffCount, IsReachMid, DriverEVPNo"
                    + " FROM $TABLE_PROFILE")
        // No selection arguments: the whole table is read.
        val cursor = db.rawQuery(strSelect, null)

        try{
            // All rows are copied into the same object, so with two rows the second row's values
            // overwrite the first's.
            if (cursor.moveToFirst()) {
                do {
                    // A failure midway keeps the fields already set from that row and skips the
                    // rest. For example, a NULL IsLogin makes Integer.parseInt(null) throw
                    // NumberFormatException at index 35, which leaves Password and every later
                    // field unset for that row.
                    try{
                        // id comes back as text and is parsed, and this is the value updateProfile
                        // later binds.
                        _objProfile.id = Integer.parseInt(cursor.getString(0))
                        _objProfile.loginID = cursor.getString(1)
                        _objProfile.taxiNo = cursor.getString(2)
                        _objProfile.status = cursor.getString(3)
                        _objProfile.driverName = cursor.getString(4)
                        _objProfile.credit = cursor.getString(5)
                        _objProfile.totalPendingOrder = cursor.getString(6)
                        _objProfile.orderRECID = cursor.getString(7)
                        _objProfile.driverRECID = cursor.getString(8)
                        _objProfile.driverMessage = cursor.getString(9)
                        _objProfile.from = cursor.getString(10)
                        _objProfile.to = cursor.getString(11)
                        _objProfile.bookingDate = cursor.getString(12)
                        _objProfile.orderNo = cursor.getString(13)
                        _objProfile.addFromLat = cursor.getString(14)
                        _objProfile.addFromLng = cursor.getString(15)
                        _objProfile.addToLat = cursor.getString(16)
                        _objProfile.addToLng = cursor.getString(17)
                        _objProfile.isAdvanceBooking = cursor.getString(18)
                        _objProfile.pickUpDate = cursor.getString(19)
                        // These flags were written as Ints into TEXT columns and are parsed back
                        // here; a NULL or non-numeric value throws and ends the copy of that row
                        // at this field.
                        _objProfile.isCurrentOrder = Integer.parseInt(cursor.getString(20))
                        _objProfile.isPickUp = Integer.parseInt(cursor.getString(21))
                        _objProfile.isDropOff = Integer.parseInt(cursor.getString(22))
                        _objProfile.regMobile = cursor.getString(23)
                        _objProfile.isNoLimitToken = cursor.getString(24)
                        _objProfile.appVersion = cursor.getString(25)
                        _objProfile.devicePassKey = cursor.getString(26)
                        _objProfile.notifyRECID = cursor.getString(27)
                        _objProfile.notifyStatus = cursor.getString(28)
                        _objProfile.notifyNo = cursor.getString(29)
                        _objProfile.msgReadDate = cursor.getString(30)
                        _objProfile.paymentReminder = cursor.getString(31)
                        _objProfile.serverDate = cursor.getString(32)
                        _objProfile.lastLoginDate = cursor.getString(33)
                        _objProfile.createDate = cursor.getString(34)
                        _objProfile.isLogin = Integer.parseInt(cursor.getString(35))
                        _objProfile.password = cursor.getString(36)
                        _objProfile.driverImage = cursor.getString(37)
                        _objProfile.rewardPoint = cursor.getString(38)
                        _objProfile.monthlyCreditBal = cursor.getString(39)
                        // Indexes follow the SELECT order, TopupCreditBal at 40 and then
                        // RewardCreditBal at 41, so reward reads 41 and topup reads 40 even though
                        // they are assigned in the other order.
                        _objProfile.rewardCreditBal = cursor.getString(41)
                        _objProfile.topupCreditBal = cursor.getString(40)
                        _objProfile.intIsIgnoreDistance = Integer.parseInt(cursor.getString(42))
                        _objProfile.rewardPointPercent = cursor.getString(43)
                        _objProfile.taxiModel = cursor.getString(44)
                        _objProfile.taxiType = cursor.getString(45)
                        _objProfile.mid = cursor.getString(46)
                        _objProfile.addMidLat = cursor.getString(47)
                        _objProfile.addMidLng = cursor.getString(48)
                        _objProfile.dropOffCount = Integer.parseInt(cursor.getString(49))
                        _objProfile.isReachMid = Integer.parseInt(cursor.getString(50))
                        _objProfile.driverEVPNo = cursor.getString(51)
                    }catch (e: Exception){
                        FirebaseCrashlytics.getInstance().recordException(e)
                        Log.w(this.javaClass.simpleName, "" + e.message)
                    }
                } while (cursor.moveToNext())
            }
        }finally{
            // Cursor and database are closed even when the loop throws, and exceptions from
            // moveToFirst or moveToNext still propagate after the close.
            cursor?.close()
            db.close()
        }

        return _objProfile
    }

    /**
     * Removes every news id in one statement with no transaction or catch, so an error reaches the
     * caller after use closes the database.
     */
    fun deleteAllNews(){
        val db = this.writableDatabase
        db.use{
            it.execSQL(" DELETE FROM $TABLE_NEWS")
            db.close()
        }
    }

    fun deleteNews(strRECID: String){
        val db = this.writableDatabase
        db.use{
            // strRECID is bound as a parameter, so quotes in it are matched literally. Every row
            // with that news_recid is removed, and when none match the statement simply changes
            // nothing.
            it.execSQL(" DELETE FROM $TABLE_NEWS WHERE news_recid=? ", arrayOf<Any>(strRECID))
            db.close()
        }
    }

    /**
     * The query has no ORDER BY, so ids come back in whatever order SQLite scans the table; an
     * empty table gives an empty list.
     */
    val allNews: ArrayList<String> get() {
        val list: ArrayList<String> = ArrayList()
        val db = this.readableDatabase

        val strRECID = " SELECT news_recid FROM $TABLE_NEWS"

        val cursor = db.rawQuery(strRECID, null)

        try{
            if (cursor.moveToFirst()) {
                do {
                    val objStr = cursor.getString(0)
                    list.add(objStr)
                } while (cursor.moveToNext())
            }
        }finally{
            cursor?.close()
            db.close()
        }
        // The caller gets a new list on every access, and changing it does not touch the table.
        return list
    }
    //endregion
}
