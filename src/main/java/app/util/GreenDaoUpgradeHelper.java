/*
 * Opens the database through DbMaster.DbOpenHelper under the given name and writes a log line
 * after the parent's upgrade step runs.
 */
package app.util;

import android.content.Context;

import org.greenrobot.greendao.database.Database;

import dao.DbMaster;

/**
 * 数据库升级帮助类
 */

public class GreenDaoUpgradeHelper extends DbMaster.DbOpenHelper {
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // The parent's upgrade runs first; this class only adds the log line after it.
        super.onUpgrade(db, oldVersion, newVersion);
        LogHelper.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
    }

    public GreenDaoUpgradeHelper(Context context, String name) {
        super(context, name);
    }
}
