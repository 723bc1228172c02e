/*
 * Maps EmergencyLampResultData objects to rows of EMERGENCY_LAMP_RESULT_DATA for greenDAO: an
 * autoincrement _id and the nullable text columns PIN, MD5 and RESULT. LongKeyDao reads the key at
 * cursor offset 0 and routes SQLiteStatement binding into bindValues here. On insert greenDAO
 * binds the entity, then passes the new row id to updateKeyAfterInsert, which stores it in the
 * entity. The column order must stay the same in Properties, createTable, bindValues and both
 * readEntity methods.
 */
package com.melrotia.bluetooth.light.greendao;

import android.database.Cursor;

import com.melrotia.bluetooth.light.model.EmergencyLampResultData;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import dao.DaoSession;

/**
 * DAO of table "EMERGENCY_LAMP_RESULT_DATA": the emergency lamp test results of each zone (EmergencyLampResultData).
 */
public class EmergencyLampResultDataDao extends LongKeyDao<EmergencyLampResultData> {

    public static final String TABLENAME = "EMERGENCY_LAMP_RESULT_DATA";

    /**
     * Properties of entity EmergencyLampResultData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal n is bind index n + 1 and cursor column offset + n; for example Md5 is ordinal
         * 2, bind index 3 and cursor column offset + 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pin = new Property(1, String.class, "pin", false, "PIN");
        public final static Property Md5 = new Property(2, String.class, "md5", false, "MD5");
        public final static Property Result = new Property(3, String.class, "result", false, "RESULT");
    }

    public EmergencyLampResultDataDao(DaoConfig config) {
        super(config, null);
    }

    public EmergencyLampResultDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS turns a repeat call on a database that already has the table into a no-op
        // instead of an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"EMERGENCY_LAMP_RESULT_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"PIN\" TEXT," +
                "\"MD5\" TEXT," +
                "\"RESULT\" TEXT" + //
                ");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EMERGENCY_LAMP_RESULT_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EmergencyLampResultData entity) {
        // Without the clear, a null field would skip its bind and keep the previous entity's value
        // on a reused statement instead of NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(2, pin);
        }
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(3, md5);
        }
        String result = entity.getResult();
        if (result != null) {
            stmt.bindString(4, result);
        }
    }

    @Override
    public EmergencyLampResultData readEntity(Cursor cursor, int offset) {
        // Every column is nullable, so each read is null-checked; offset is where this entity's
        // columns start in the cursor.
        EmergencyLampResultData entity = new EmergencyLampResultData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pin
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // md5
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // result
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EmergencyLampResultData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPin(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMd5(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setResult(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(EmergencyLampResultData entity, long rowId) {
        // Runs after insert with the row id SQLite gave, so an entity inserted without an id now
        // carries its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(EmergencyLampResultData entity) {
        // A null entity gives a null key, which hasKey treats as having no key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
}
