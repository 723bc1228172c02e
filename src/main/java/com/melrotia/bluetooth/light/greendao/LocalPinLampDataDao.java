/*
 * Maps LocalPinLampData objects to rows of LOCAL_PIN_LAMP_DATA for greenDAO: an autoincrement _id,
 * the text columns PIN, PIN_NAME and LAMP_DATA, and an integer DATA_VERSION that cannot be NULL.
 * LongKeyDao reads the key at offset 0 and forwards SQLiteStatement binding to bindValues here.
 * Inserts write the new row id back through updateKeyAfterInsert, and both readEntity forms
 * rebuild an entity from a cursor row. The column order must match in Properties, createTable,
 * bindValues and readEntity.
 */
package com.melrotia.bluetooth.light.greendao;

import android.database.Cursor;

import com.melrotia.bluetooth.light.model.LocalPinLampData;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import dao.DaoSession;

/**
 * DAO of table "LOCAL_PIN_LAMP_DATA": the local lamp data of each zone (LocalPinLampData).
 */
public class LocalPinLampDataDao extends LongKeyDao<LocalPinLampData> {

    public static final String TABLENAME = "LOCAL_PIN_LAMP_DATA";

    /**
     * Properties of entity LocalPinLampData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is bind index n + 1 and cursor column offset + n; for example DataVersion is
         * ordinal 3, bind index 4 and cursor column offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pin = new Property(1, String.class, "pin", false, "PIN");
        public final static Property PinName = new Property(2, String.class, "pinName", false, "PIN_NAME");
        public final static Property DataVersion = new Property(3, int.class, "dataVersion", false, "DATA_VERSION");
        public final static Property LampData = new Property(4, String.class, "lampData", false, "LAMP_DATA");
    }

    public LocalPinLampDataDao(DaoConfig config) {
        super(config, null);
    }

    public LocalPinLampDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS turns a repeat call on an existing table into a no-op instead of an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_PIN_LAMP_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"PIN\" TEXT," +
                "\"PIN_NAME\" TEXT," +
                "\"DATA_VERSION\" INTEGER NOT NULL," +
                "\"LAMP_DATA\" TEXT" + //
                ");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_PIN_LAMP_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocalPinLampData entity) {
        // Without the clear, a null field would skip its bind and keep the previous entity's value
        // on a reused statement instead of NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(2, pin);
        }
        String pinName = entity.getPinName();
        if (pinName != null) {
            stmt.bindString(3, pinName);
        }
        // dataVersion is a primitive int, so it is always bound and the NOT NULL constraint on
        // DATA_VERSION holds; a version of 0 is stored as 0.
        stmt.bindLong(4, entity.getDataVersion());
        String lampData = entity.getLampData();
        if (lampData != null) {
            stmt.bindString(5, lampData);
        }
    }

    @Override
    public LocalPinLampData readEntity(Cursor cursor, int offset) {
        // DATA_VERSION is read without a null check because its column is NOT NULL; every other
        // column maps NULL to null.
        LocalPinLampData entity = new LocalPinLampData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pin
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pinName
            cursor.getInt(offset + 3), // dataVersion
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // lampData
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocalPinLampData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPin(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPinName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDataVersion(cursor.getInt(offset + 3));
        entity.setLampData(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(LocalPinLampData entity, long rowId) {
        // Runs after insert with the row id SQLite gave, so an entity inserted with a null id now
        // carries its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LocalPinLampData entity) {
        // A null entity gives a null key, which hasKey treats as having no key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
}
