/*
 * A thread that raises the dowload count of one action row by one, so a stored 3 becomes 4. Under
 * the StatsDbHelper lock it reads the column and passes value+1 to updateCounts. Only the first
 * row with the id is used, and an unknown id leaves the table unchanged.
 */
package com.zaltaro.exitpop.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

class DownloadCountTask extends Thread {
  final StatsDbHelper db;
  private final String actionId;

  DownloadCountTask(StatsDbHelper db, String actionId) {
    this.db = db;
    this.actionId = actionId;
  }

  @Override
  public void run() {
    // the helper closes its database after each use: no other thread may use it meanwhile
    synchronized (db) {
      SQLiteDatabase readableDatabase = db.getReadableDatabase();
      Cursor cur = readableDatabase.query("action", new String[] { "id", "dowload" }, "id=?", new String[] { actionId },
          null, null, null);
      while (cur.moveToNext()) {
        int dowloadCount = cur.getInt(cur.getColumnIndex("dowload"));
        HashMap keyCount = new HashMap();
        keyCount.put("dowload", dowloadCount + 1);
        db.updateCounts(actionId, keyCount);
        cur.close();
        break;
      }
      cur.close();
    }
  }
}
