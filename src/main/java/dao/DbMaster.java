package dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melrotia.bluetooth.light.greendao.CardPinDataDao;
import com.melrotia.bluetooth.light.greendao.EmergencyLampResultDataDao;
import com.melrotia.bluetooth.light.greendao.LocalPinLampDataDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the app's greenDAO schema (version 1): creates and drops its tables and opens
 * sessions on a database. The same schema serves the three database files the application opens.
 */
public class DbMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates the underlying database tables. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        CardPinDataDao.createTable(db, ifNotExists);
        EmergencyLampResultDataDao.createTable(db, ifNotExists);
        LocalPinLampDataDao.createTable(db, ifNotExists);
    }

    /** Drops the underlying database tables. */
    public static void dropAllTables(Database db, boolean ifExists) {
        CardPinDataDao.dropTable(db, ifExists);
        EmergencyLampResultDataDao.dropTable(db, ifExists);
        LocalPinLampDataDao.dropTable(db, ifExists);
    }

    public DbMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DbMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CardPinDataDao.class);
        registerDaoClass(EmergencyLampResultDataDao.class);
        registerDaoClass(LocalPinLampDataDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database, creating the tables on first use. An upgrade drops every table and
     * creates them anew.
     */
    public static class DbOpenHelper extends DatabaseOpenHelper {
        public DbOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
