/*
 * Stores chat messages in one SQLite table, which is opened on first use, and reads them back a
 * page at a time. save tags each message with the room in session.Player.roomId and writes the new
 * row id back into the message. The find methods all go through query, which returns rows newest
 * first by id up to a limit; the page methods then reverse that order. The two update methods
 * rewrite only the read flag and the opened time of an existing row.
 */
package database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.common.Common
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.RoomMessage
import session.Player

/** The local message store: each room's messages in SQLite, oldest first in every page. */
object MessageRepository {
    /**
     * read() indexes the columns by this order, so a column moved here must also move there.
     */
    private const val COLUMNS = "id, room_id, other, type, text, media_url, thumbnail_url, width, height, timeout, media_key, sent_at, is_read, viewed_at"

    /**
     * Opened through Common.application on first access; version 1 only creates the table.
     */
    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(Common.application, "messages.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, room_id INTEGER NOT NULL, other INTEGER NOT NULL, " +
                        "type TEXT NOT NULL, text TEXT, media_url TEXT, thumbnail_url TEXT, width INTEGER NOT NULL, height INTEGER NOT NULL, " +
                        "timeout INTEGER, media_key TEXT, sent_at INTEGER NOT NULL, is_read INTEGER NOT NULL, viewed_at INTEGER NOT NULL)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }

    /** Stores the message in the current partner's room and gives it its row id. */
    fun save(message: Message) {
        val values = ContentValues().apply {
            // Taken from the open room's session, not from the message.
            put("room_id", Player.roomId)
            // Stored as 1 or 0; NOTICE and all ME_ types give 0.
            put("other", message.type.isOther)
            put("type", message.type.name)
            put("text", message.text)
            put("media_url", message.media?.url)
            put("thumbnail_url", message.media?.thumbnailUrl)
            // A message without media stores 0 for width and height, because both columns are NOT
            // NULL.
            put("width", message.media?.width ?: 0)
            put("height", message.media?.height ?: 0)
            put("timeout", message.timeout)
            put("media_key", message.mediaKey)
            // A message without sentAt is stamped with the current time in epoch milliseconds.
            put("sent_at", (message.sentAt ?: java.util.Date()).time)
            put("is_read", message.isRead)
            put("viewed_at", message.viewedAt)
        }
        // insert returns -1 when the row could not be written, and that value then lands in id.
        message.id = db.insert("messages", null, values)
    }

    /**
     * Returns the newest limit messages, oldest first: with ids 1 to 25 and a limit of 10, query
     * yields 25 down to 16, and reversing gives 16 to 25.
     */
    fun findLatestMessages(roomId: Long, limit: Int): List<RoomMessage> =
        query("room_id = ?", arrayOf(roomId.toString()), limit).reversed()

    /** The page of messages just before the given one. */
    fun findMessages(roomId: Long, beforeMessageId: Long, limit: Int): List<RoomMessage> =
        query("room_id = ? AND id < ?", arrayOf(roomId.toString(), beforeMessageId.toString()), limit).reversed()

    /**
     * The first row of a newest-first query, so the highest id in the room; null when the room has
     * no rows.
     */
    fun findLastMessage(roomId: Long): RoomMessage? = query("room_id = ?", arrayOf(roomId.toString()), 1).firstOrNull()

    /**
     * Matches the row by messageId and writes only is_read and viewed_at; the entity's other
     * fields are ignored.
     */
    fun update(entity: RoomMessage) {
        val values = ContentValues().apply {
            put("is_read", entity.read)
            put("viewed_at", entity.viewedAt)
        }
        db.update("messages", values, "id = ?", arrayOf(entity.messageId.toString()))
    }

    /** Stores when a shown timeout image was opened, so it opens only once after a reload too. */
    fun update(message: Message) {
        // While id is null the argument becomes the text "null", which matches no row.
        db.update("messages", ContentValues().apply { put("viewed_at", message.viewedAt) }, "id = ?", arrayOf(message.id.toString()))
    }

    /**
     * Removes every stored message of the room in one statement.
     */
    fun deleteAll(roomId: Long) {
        db.delete("messages", "room_id = ?", arrayOf(roomId.toString()))
    }

    /**
     * Builds the projection from COLUMNS, sorts by id descending and caps the result at limit.
     * toList runs inside use so that every row is read before the cursor closes; the lazy sequence
     * alone reads nothing.
     */
    private fun query(where: String, args: Array<String>, limit: Int): List<RoomMessage> =
        db.query("messages", COLUMNS.split(", ").toTypedArray(), where, args, null, null, "id DESC", limit.toString()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
        }

    /**
     * Column 9 (timeout) is checked for NULL because getLong would return 0; text columns come
     * back as null directly, and integer flags are true only when the value is 1.
     */
    private fun read(c: Cursor) = RoomMessage(
        c.getLong(0), RoomMessage.RoomInfo(c.getLong(1), c.getInt(2) == 1), c.getString(3), c.getString(4),
        c.getString(5), c.getString(6), c.getInt(7), c.getInt(8), if (c.isNull(9)) null else c.getLong(9),
        c.getString(10), c.getLong(11), c.getInt(12) == 1, c.getLong(13)
    )
}
