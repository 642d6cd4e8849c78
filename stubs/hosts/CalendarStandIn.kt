// Stands in for the device's calendar provider (authority com.android.calendar) under Robolectric: the tables
// content://com.android.calendar/events and /calendars (also /<table>/<id>) in an in-memory SQLite database, so
// selection, arguments and sort order pass straight to SQL. Like the real provider, an event needs calendar_id,
// dtstart and eventTimezone, and the caller needs READ_CALENDAR to read and WRITE_CALENDAR to write.
// Register it with CalendarStandIn.install().
package com.dalratix.bot.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import org.robolectric.Robolectric

class CalendarStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Events.CALENDAR_ID} INTEGER, " +
                "${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.EVENT_LOCATION} TEXT, ${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.EVENT_TIMEZONE} TEXT, " +
                "${Events.DELETED} INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.VISIBLE} INTEGER NOT NULL DEFAULT 1, ${Calendars.IS_PRIMARY} INTEGER NOT NULL DEFAULT 0, " +
                "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER NOT NULL DEFAULT ${Calendars.CAL_ACCESS_OWNER})"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        enforce(android.Manifest.permission.READ_CALENDAR)
        val (where, args) = where(uri, selection, selectionArgs)
        return db.query(table(uri), projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        enforce(android.Manifest.permission.WRITE_CALENDAR)
        val table = table(uri)
        if (table == "events") {
            listOf(Events.CALENDAR_ID, Events.DTSTART, Events.EVENT_TIMEZONE).forEach { require(values?.get(it) != null) { "$it is required" } }
        }
        val id = db.insertOrThrow(table, null, values)
        return ContentUris.withAppendedId(Uri.parse("content://${CalendarContract.AUTHORITY}/$table"), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        enforce(android.Manifest.permission.WRITE_CALENDAR)
        val (where, args) = where(uri, selection, selectionArgs)
        return db.update(table(uri), values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        enforce(android.Manifest.permission.WRITE_CALENDAR)
        val (where, args) = where(uri, selection, selectionArgs)
        return db.delete(table(uri), where, args)
    }

    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri): String =
        uri.pathSegments.firstOrNull()?.takeIf { it == "events" || it == "calendars" } ?: throw IllegalArgumentException("Unknown URI $uri")

    /** [selection] and its [args], narrowed to the row when the URI ends with an id. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1)?.toLong() ?: return selection to args
        return (if (selection.isNullOrBlank()) "_id = ?" else "_id = ? AND ($selection)") to arrayOf(id.toString()) + args.orEmpty()
    }

    /** The device's provider refuses a caller without [permission]. */
    private fun enforce(permission: String) {
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires $permission")
        }
    }

    companion object {
        /** Registers a fresh provider for com.android.calendar in the current Robolectric test. */
        fun install(): CalendarStandIn = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
    }
}
