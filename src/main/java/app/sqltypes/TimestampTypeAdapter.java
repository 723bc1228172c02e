/*
 * Reads and writes java.sql.Timestamp by delegating to whichever java.util.Date adapter the Gson
 * instance holds, so timestamps use the same JSON form as Dates. FACTORY returns an adapter only
 * for the exact Timestamp type, and looks up the Date adapter from gson when it builds one.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Adapter for java.sql.Timestamp that reads and writes through the Date adapter.
 */
class TimestampTypeAdapter extends TypeAdapter<Timestamp> {

  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      if (typeToken.getRawType() != Timestamp.class) {
        return null;
      }

      // Looked up once per created adapter, so any custom Date adapter registered on this Gson is
      // honoured.
      final TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new TimestampTypeAdapter(dateTypeAdapter);
    }
  };

  private final TypeAdapter<Date> dateTypeAdapter;

  private TimestampTypeAdapter(TypeAdapter<Date> dateTypeAdapter) {
    this.dateTypeAdapter = dateTypeAdapter;
  }

  @Override public Timestamp read(JsonReader in) throws IOException {
    Date date = dateTypeAdapter.read(in);
    // A null from the Date adapter stays null; otherwise the Timestamp is rebuilt from the date's
    // milliseconds.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(JsonWriter out, Timestamp value) throws IOException {
    // Timestamp extends java.util.Date, so the value is handed straight to the Date adapter.
    dateTypeAdapter.write(out, value);
  }
}
