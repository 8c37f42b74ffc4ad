/*
 * A thread that adds one to the click count of a single action row in a StatsDbHelper database. It
 * reads the current value and writes value+1 through updateCounts while holding the helper's lock,
 * so the read and the write cannot interleave with the helper's other synchronized calls. An
 * unknown id changes nothing.
 */
package com.zaltaro.exitpop.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

class ClickCountTask extends Thread {
  private final String actionId;
  final StatsDbHelper db;

  ClickCountTask(StatsDbHelper db, String actionId) {
    this.db = db;
    this.actionId = actionId;
  }

  @Override
  public void run() {
    // the helper closes its database after each use: no other thread may use it meanwhile
    synchronized (db) {
      SQLiteDatabase readableDatabase = db.getReadableDatabase();
      Cursor cur = readableDatabase.query("action", new String[] { "id", "click" }, "id=?", new String[] { actionId },
          null, null, null);
      while (cur.moveToNext()) {
        int clickCount = cur.getInt(cur.getColumnIndex("click"));
        Logger.log("====" + clickCount);
        HashMap keyCount = new HashMap();
        keyCount.put("click", clickCount + 1);
        db.updateCounts(actionId, keyCount);
        cur.close();
        break;
      }
      cur.close();
    }
  }
}
