package app.sqltypes;

import com.google.gson.TypeAdapterFactory;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Type adapters for sql types.
 */
public final class SqlTypeAdapters {
  public static final boolean SQL_TYPES_SUPPORTED;

  public static x5.d_2.b_2<? extends java.util.Date> sqlDateFactory;
  public static x5.d_2.b_2<? extends java.util.Date> timestampFactory;
  public static TypeAdapterFactory sqlDateAdapter;
  public static TypeAdapterFactory timeAdapter;
  public static TypeAdapterFactory timestampAdapter;

  static {
    // If the java.sql.Date lookup fails, every factory and adapter below stays null. Callers must
    // check SQL_TYPES_SUPPORTED before using any of them.
    boolean sqlTypesSupported = true;
    try {
        Class.forName("java.sql.Date");
    } catch (ClassNotFoundException e) {
        sqlTypesSupported = false;
    }
    SQL_TYPES_SUPPORTED = sqlTypesSupported;

    if (sqlTypesSupported) {
      // Both overrides build the SQL subtype by copying the millisecond value of the given
      // java.util.Date.
      sqlDateFactory = new x5.d_2.b_2<Date>(Date.class) {
        @Override protected Date d(java.util.Date value) {
          return new Date(value.getTime());
        }
      };

      timestampFactory = new x5.d_2.b_2<Timestamp>(Timestamp.class) {
        @Override protected Timestamp d(java.util.Date value) {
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
