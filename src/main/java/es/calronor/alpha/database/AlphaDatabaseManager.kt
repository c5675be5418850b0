/*
 * Keeps favourite articles in one SQLite table, one row per article id, with the whole Article
 * stored as Gson JSON beside it. init must run first, because it sets the lateinit helper that
 * every other method uses; any call before it throws. getFavoritesList and getFavoriteById decode
 * the stored JSON back into Articles. insertFavorite replaces any row that has the same id, and
 * deleteFavorite removes a row by id. Dates pass through the custom Gson adapters as millisecond
 * numbers.
 */
package es.calronor.alpha.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

import es.calronor.alpha.model.Article

import java.util.Date

/**
 * Favourite articles, each kept whole as JSON so the Favourites screen can show and open them
 * without the network.
 */
object AlphaDatabaseManager {
    /**
     * The name and version go to SQLiteOpenHelper. An existing file with a lower version gets
     * onUpgrade instead of onCreate.
     */
    private const val DATABASE_NAME = "alpha.db"
    private const val DATABASE_VERSION = 1
    private const val TABLE_FAVORITES = "favorites"
    private const val COLUMN_ARTICLE_ID = "article_id"
    private const val COLUMN_ARTICLE = "article"

    /**
     * Set by init. SQLiteOpenHelper opens or creates the file the first time readableDatabase or
     * writableDatabase is asked for.
     */
    private lateinit var helper: SQLiteOpenHelper

    // Dates are stored as milliseconds so they come back exactly.
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) })
        .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
        .create()

    fun init(context: Context) {
        helper = object : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            override fun onCreate(db: SQLiteDatabase) {
                // article_id is UNIQUE, so a second insert with the same id hits CONFLICT_REPLACE
                // in insertFavorite. There is no declared key, so rows keep SQLite's implicit
                // rowid, which getFavoritesList sorts by.
                db.execSQL(
                    "CREATE TABLE $TABLE_FAVORITES (" +
                        "$COLUMN_ARTICLE_ID INTEGER NOT NULL UNIQUE, " +
                        "$COLUMN_ARTICLE TEXT NOT NULL)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
    }

    /**
     * The most recently marked favourite comes first.
     */
    fun getFavoritesList(): List<Article> {
        val favorites = arrayListOf<Article>()
        // Selects only the JSON column, with the highest rowid first. use closes the cursor even
        // when decoding throws, and an empty table gives an empty list.
        helper.readableDatabase.query(
            TABLE_FAVORITES, arrayOf(COLUMN_ARTICLE), null, null, null, null, "rowid DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Column 0 is the only column asked for. JSON that Gson cannot read as an Article
                // throws, and the whole call fails.
                favorites.add(gson.fromJson(cursor.getString(0), Article::class.java))
            }
        }
        return favorites
    }

    fun getFavoriteById(id: Int): Article? {
        // The id is bound as a string argument. Only the first row is read, and because article_id
        // is unique there is at most one; no row gives null.
        helper.readableDatabase.query(
            TABLE_FAVORITES, arrayOf(COLUMN_ARTICLE), "$COLUMN_ARTICLE_ID = ?",
            arrayOf(id.toString()), null, null, null
        ).use { cursor ->
            return if (cursor.moveToFirst()) gson.fromJson(cursor.getString(0), Article::class.java) else null
        }
    }

    /**
     * Marking an article again replaces the stored copy and moves it to the top of the list.
     */
    fun insertFavorite(article: Article) {
        // The id gets its own column for lookups and for the unique constraint; the JSON holds the
        // full article, the id included.
        val values = ContentValues().apply {
            put(COLUMN_ARTICLE_ID, article.id)
            put(COLUMN_ARTICLE, gson.toJson(article))
        }
        // CONFLICT_REPLACE deletes the old row with this id and inserts a new one with a new
        // rowid, so the list shows it first.
        helper.writableDatabase.insertWithOnConflict(
            TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun deleteFavorite(article: Article) {
        // Matches on the id alone, so the stored copy is removed even if the given article's other
        // fields differ. An id that is not stored changes nothing.
        helper.writableDatabase.delete(
            TABLE_FAVORITES, "$COLUMN_ARTICLE_ID = ?", arrayOf(article.id.toString())
        )
    }
}
