/*
 * Maps CardPinData to table "CARD_PIN_DATA" for greenDAO. Properties, createTable, bindValues and
 * both readEntity methods must keep the same column order, since statements bind by index 1..6 and
 * cursors are read from offset 0..5. After an insert, the new row id is written back to the
 * entity.
 */
package com.melrotia.bluetooth.light.greendao;

import android.database.Cursor;

import com.melrotia.bluetooth.light.model.CardPinData;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import dao.DaoSession;

/**
 * DAO of table "CARD_PIN_DATA": the pin-lamp records imported from card files (CardPinData).
 */
public class CardPinDataDao extends LongKeyDao<CardPinData> {

    public static final String TABLENAME = "CARD_PIN_DATA";

    /**
     * Properties of entity CardPinData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal of each Property matches its column position in createTable and its cursor
         * offset in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PinCode = new Property(1, String.class, "pinCode", false, "PIN_CODE");
        public final static Property Date = new Property(2, long.class, "date", false, "DATE");
        public final static Property Time = new Property(3, String.class, "time", false, "TIME");
        public final static Property LgtId = new Property(4, String.class, "lgtId", false, "LGT_ID");
        public final static Property Brightness = new Property(5, int.class, "brightness", false, "BRIGHTNESS");
    }

    public CardPinDataDao(DaoConfig config) {
        super(config, null);
    }

    public CardPinDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // DATE and BRIGHTNESS are NOT NULL to match their primitive fields; the other columns may
        // be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CARD_PIN_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"PIN_CODE\" TEXT," +
                "\"DATE\" INTEGER NOT NULL," +
                "\"TIME\" TEXT," +
                "\"LGT_ID\" TEXT," +
                "\"BRIGHTNESS\" INTEGER NOT NULL" + //
                ");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD_PIN_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CardPinData entity) {
        // Clearing first keeps values from a previous entity out of the reused statement; any
        // column left unbound is stored as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound, so SQLite's AUTOINCREMENT assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String pinCode = entity.getPinCode();
        if (pinCode != null) {
            stmt.bindString(2, pinCode);
        }
        // date and brightness are primitives, so they are bound every time, 0 included.
        stmt.bindLong(3, entity.getDate());
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(4, time);
        }
        String lgtId = entity.getLgtId();
        if (lgtId != null) {
            stmt.bindString(5, lgtId);
        }
        stmt.bindLong(6, entity.getBrightness());
    }

    @Override
    public CardPinData readEntity(Cursor cursor, int offset) {
        // offset lets the entity be read from a joined cursor whose columns for this table start
        // past 0.
        CardPinData entity = new CardPinData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pinCode
            cursor.getLong(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // time
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lgtId
            cursor.getInt(offset + 5) // brightness
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CardPinData entity, int offset) {
        // Fills an existing entity in place with the same column mapping as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPinCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.getLong(offset + 2));
        entity.setTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLgtId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBrightness(cursor.getInt(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(CardPinData entity, long rowId) {
        // The inserted row id becomes the entity's id, so later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CardPinData entity) {
        // A null entity gives a null key rather than throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
}
