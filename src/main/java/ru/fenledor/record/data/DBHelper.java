/*
 * Opens the local SQLite store at version 6, which keeps favorite tracks, purchases and other app
 * tables, and runs reads and writes on it through SQLiteOpenHelper. onCreate builds every table
 * with IF NOT EXISTS, so onUpgrade reuses it after migrating and it only creates what is absent.
 * Most methods get the writable database, run one insert, query or delete, and then call close(),
 * which closes the helper's shared connection until the next call reopens it. The favorites table
 * keeps the artist in its title column, and a favorite is identified by its title and song pair.
 */
package ru.fenledor.record.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    Context context;

    /**
     * The name and version 6 go to SQLiteOpenHelper, which compares them with the stored version
     * on first open to choose between onCreate and onUpgrade.
     */
    public DBHelper(Context context) {
        // конструктор суперкласса
        super(context, "RadioRecord", null, 6);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Removes the subscribe and downloaded tables if present; because onUpgrade ends by
        // calling this method, upgraded databases lose them too.
        db.execSQL("DROP TABLE IF EXISTS subscribe");
        db.execSQL("DROP TABLE IF EXISTS downloaded");

        db.execSQL("CREATE TABLE IF NOT EXISTS stations(" +
                "id integer primary key autoincrement," +
                "prefix text," +
                "title text," +
                "phone text," +
                "icon_png text," +
                "has_feedback boolean," +
                "feedback_text text, " +
                "stream text, " +
                "schedule text" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS favorites(" +
                "id integer primary key autoincrement," +
                "song text," +
                "title text," +
                "link text," +
                "image600 text," +
                "content_type text," +
                "playlist text" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS banners(" +
                "id integer primary key autoincrement," +
                "link text," +
                "image text" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS tickets(" +
                "id integer primary key autoincrement," +
                "name text," +
                "city text," +
                "button text," +
                "date text," +
                "month text," +
                "image text," +
                "link text," +
                "button_link text" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS products(" +
                "id integer primary key autoincrement," +
                "orderId text," +
                "packageName text," +
                "productId text," +
                "purchaseTime integer," +
                "purchaseState integer," +
                "developerPayload text," +
                "purchaseToken text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 4 gets a migration. For any other old version the switch does
        // nothing, and onCreate below just adds missing tables and leaves existing ones as they
        // are.
        switch (oldVersion) {
            case 4: {
                // The stations table is dropped here and rebuilt empty by the onCreate call at the
                // end.
                db.execSQL("DROP TABLE IF EXISTS stations");

                db.execSQL("BEGIN TRANSACTION;");
                // The old favorites are renamed aside so a fresh table with the current columns
                // can take the name; their rows are then copied in.
                db.execSQL("ALTER TABLE favorites RENAME TO _favorites_old;");
                db.execSQL("CREATE TABLE favorites(" +
                        "id integer primary key autoincrement," +
                        "song text," +
                        "title text," +
                        "link text," +
                        "image600 text," +
                        "content_type text," +
                        "playlist text" +
                        ");");
                // Old columns map to new ones in order: title to song, artist to title, url to
                // link, cover_url to image600, entity to content_type and description to playlist,
                // so the artist lands in title.
                db.execSQL("INSERT INTO favorites (song, title, link, image600, content_type, playlist) " +
                        " SELECT title, artist, url, cover_url, entity, description " +
                        " FROM _favorites_old;");
                db.execSQL("COMMIT;");
            }
        }
        // Runs after every upgrade so that tables added since the old version exist afterwards.
        onCreate(db);
    }

    /**
     * Stores the artist under title and getPreviewMediaUrl as link, so a station item saves its
     * current song's preview URL rather than the stream. content_type is left unset. Returns the
     * new row id cast to int, or -1 when the insert fails.
     */
    public int addFavorite(RadioItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", item.getArtist());
        cv.put("song", item.getSong());
        cv.put("link", item.getPreviewMediaUrl());
        cv.put("image600", item.getArtworkUrl());
        cv.put("playlist", item.getTracklist());
        int id = (int) db.insert("favorites", null, cv);
        close();
        return id;
    }

    public boolean isFavorites(RadioItem it){
        // подключаемся к базе
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        // формируем запрос

        if( it.getArtist() != null && it.getSong() != null){
            // A hit needs the artist in title and the song in song, mirroring how addFavorite
            // writes them.
            Cursor c = db.query("favorites", null, "title = ? AND song = ?", new String[]{it.getArtist(), it.getSong()}, null, null, null);

            if (c.moveToFirst()) {
                result = true;
                close();
            } else {
                close();
            }
            c.close();
            return result;
        }else {
            return false;
        }
    }

    public void removeFavorite(RadioItem it){
        // подключаемся к базе
        SQLiteDatabase db = this.getWritableDatabase();

        // формируем запрос
        db.delete("favorites", "title = ? AND song = ?", new String[]{it.getArtist(), it.getSong()});
    }

    public ArrayList<RadioItem> getFavorites(String get) {
        // подключаемся к базе
        SQLiteDatabase db = this.getWritableDatabase();
        // Делаем запрос всех данных из таблицы favorites, получаем Cursor
        ArrayList<RadioItem> items = new ArrayList<>();
        // Newest first, since autoincrement ids grow with each insert.
        Cursor c = db.query("favorites", null, null, null, null, null, "id DESC");
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (c.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            int titleColIndex = c.getColumnIndex("title");
            int songColIndex = c.getColumnIndex("song");
            int imageColIndex = c.getColumnIndex("image600");
            int linkColIndex = c.getColumnIndex("link");
            int playlistColIndex = c.getColumnIndex("playlist");
            do {
                // Columns map back as link to media URL, image600 to both artwork and thumbnail,
                // "Favorites" to playlist title, song to song and title to artist. No radio prefix
                // is set, so the item behaves as a track.
                RadioItem item = new RadioItem(
                        c.getString(linkColIndex),
                        c.getString(imageColIndex),
                        c.getString(imageColIndex),
                        "Favorites",
                        c.getString(songColIndex),
                        c.getString(titleColIndex)
                );

                // The id comes from Track.longHash of the item's string form rather than the row
                // id, and every favorite is placed in playlist 3.
                item.setId(Track.longHash(item.toString()));
                item.setPlaylistId(3L);
                item.setCounter("");

                item.setTracklist(c.getString(playlistColIndex));

                items.add(item);

            } while (c.moveToNext());

        }
        c.close();
        close();
        return items;
    }

    /**
     * Copies the order's fields into one products row, boxing purchaseTime and purchaseState as
     * Long for ContentValues. Returns the row id as int, or -1 on failure.
     */
    public int addProduct(Shop.Order item){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("orderId", item.orderId);
        cv.put("packageName", item.packageName);
        cv.put("productId", item.productId);
        cv.put("purchaseTime", Long.valueOf(item.purchaseTime));
        cv.put("purchaseState", Long.valueOf(item.purchaseState));
        cv.put("developerPayload", item.developerPayload);
        cv.put("purchaseToken", item.purchaseToken);

        int id = (int) db.insert("products", null, cv);
        close();
        return id;
    }

    /**
     * True when at least one products row has this productId, whatever its purchaseState.
     */
    public boolean isPaid(String productId){
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result;

        Cursor c = db.query("products", null, "productId = ?", new String[]{productId}, null, null, null);

        if (c.moveToFirst()) {
            result = true;
            close();
        } else {
            result = false;
            close();
        }

        return result;
    }


    /**
     * dbname names a table; all of its rows are deleted and the table itself is kept.
     */
    public void clear(String dbname){
        // подключаемся к базе
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(dbname, null, null);
        close();
    }
}
