/*
 * Checks at class load whether java.sql.Date can be loaded, and stores the result in
 * SQL_TYPES_SUPPORTED. When the class can be loaded, the five static fields get Gson date types
 * for java.sql.Date and Timestamp and adapter factories for Date, Time and Timestamp. Otherwise
 * all five fields are set to null, so callers must check the flag before using them.
 */
package app.sqltypes;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Type adapters for sql types.
 */
public final class SqlTypeAdapters {
  public static final boolean SQL_TYPES_SUPPORTED;

  public static DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlDateFactory;
  public static DefaultDateTypeAdapter.DateType<? extends java.util.Date> timestampFactory;
  public static TypeAdapterFactory sqlDateAdapter;
  public static TypeAdapterFactory timeAdapter;
  public static TypeAdapterFactory timestampAdapter;

  static {
    boolean sqlTypesSupported = true;
    try {
        // Probing by name lets the class still load, with the flag set to false, on runtimes where
        // java.sql is not available.
        Class.forName("java.sql.Date");
    } catch (ClassNotFoundException e) {
        sqlTypesSupported = false;
    }
    SQL_TYPES_SUPPORTED = sqlTypesSupported;

    if (sqlTypesSupported) {
      sqlDateFactory = new DefaultDateTypeAdapter.DateType<Date>(Date.class) {
        // The parsed java.util.Date is converted to a java.sql.Date with the same millisecond
        // value; the Timestamp type below does the same.
        @Override protected Date deserialize(java.util.Date value) {
          return new Date(value.getTime());
        }
      };

      timestampFactory = new DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
        @Override protected Timestamp deserialize(java.util.Date value) {
          return new Timestamp(value.getTime());
        }
      };

      sqlDateAdapter = SqlDateTypeAdapter.FACTORY;

      timeAdapter = TimeTypeAdapter.FACTORY;

      timestampAdapter = TimestampTypeAdapter.FACTORY;
    } else {
      sqlDateFactory = null;

      timestampFactory = null;

      sqlDateAdapter = null;

      timeAdapter = null;

      timestampAdapter = null;
    }
  }
}
