/*
 * Declares a check that may throw IOException, plus a helper that reads the first column of a
 * non-empty cursor and discards the value, so only the read itself, and any exception it throws,
 * has an effect.
 */
package com.yanzhenjie.permission.checker;

import android.database.Cursor;

import java.io.IOException;

interface PermissionCheck
{
  public static class CursorReader
  {
    // Reads the first column unless its type is null (0) or blob (4).
    public static void read(Cursor cursor)
    {
      // An empty cursor is left unread. Otherwise the cursor must already be on a row for column 0
      // to be read.
      if (cursor.getCount() > 0) {
        switch (cursor.getType(0))
        {
        case Cursor.FIELD_TYPE_NULL: 
        case Cursor.FIELD_TYPE_BLOB: 
          return;
        }
        cursor.getString(0);
      }
    }
  }
  
  public abstract boolean check()
    throws IOException;
}
