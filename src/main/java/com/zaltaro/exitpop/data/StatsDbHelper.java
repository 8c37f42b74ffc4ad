/*
 * Stores ad statistics per placement type: types 1 to 5 each get their own SQLite file, and any
 * other type shares one. Each file holds an action table of id, package and dowload, view and
 * click counts. logInsert records an impression by inserting a row with view 1, or by incrementing
 * view for a known id. Clicks and downloads are incremented on background threads by
 * ClickCountTask and DownloadCountTask, which call updateCounts under this object's lock.
 * getAllData serialises every row, reset recreates the empty table, and each method closes the
 * database when it is done.
 */
package com.zaltaro.exitpop.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltaro.exitpop.request.AdItem;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 统计数据的 sqlite 操作
 */
public class StatsDbHelper extends SQLiteOpenHelper {
  public int tableType;// 类型编号，附加在 getAllData 的每条数据末尾
  public Context context;

  private StatsDbHelper(Context context, String name, int version, int type) {
    this(context, name, null, version, type);
  }

  private StatsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int type) {
    super(context, name, factory, version);
    this.tableType = type;
    this.context = context;
  }

  /**
   * Types 1 to 5 select fixed file names. Any other number, such as 0 or 9, uses stats_other.db
   * but keeps its own number in tableType, so that file's rows are tagged with whatever type was
   * passed.
   */
  public static StatsDbHelper forType(Context context, int type) {
    switch (type) {
      case 1:
        return create(context, "stats_start.db", type);
      case 2:
        return create(context, "stats_exit.db", type);
      case 3:
        return create(context, "stats_exit_like.db", type);
      case 4:
        return create(context, "stats_float.db", type);
      case 5:
        return create(context, "stats_start_list.db", type);
      default:
        return create(context, "stats_other.db", type);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    System.out.println("create a database");
    // Unlike ActionDbHelper's action table, ids here are TEXT and there are no state, title or url
    // columns; reset must create this same schema.
    db.execSQL("create table action(id TEXT,package TEXT,dowload int,view int,click int)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    System.out.println("upgrade a database" + oldVersion + " " + newVersion);
  }

  public static StatsDbHelper create(Context context, String name, int type) {
    return new StatsDbHelper(context, name, 1, type);
  }

  /**
   * Package-private and synchronized, so the count tasks can call it while already holding this
   * lock. Every map value must be an Integer, or the cast throws.
   */
  synchronized void updateCounts(String id, HashMap keyCount) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    Iterator it = keyCount.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      String keyTmp = key.trim();
      values.put(keyTmp, (Integer) keyCount.get(keyTmp));
    }
    int row = db.update("action", values, "id=?", new String[] { id });
    Logger.log("-----------new update影响的行数------------" + row);
    close();
  }

  /**
   * Returns the new row id. It returns -1 when the id was already present and its view count was
   * incremented instead, or when the insert fails. A first sighting starts at view 1, so either
   * path counts one impression.
   */
  private long insertRecord(AdItem item) {
    long id = -1;

    if (exists(item.id)) {
      id = -1;
      incrementView(item.id);
    } else {
      ContentValues values = new ContentValues();
      values.put("id", item.id);
      values.put("package", item.packageName);
      values.put("dowload", 0);
      values.put("view", 1);
      values.put("click", 0);
      id = getWritableDatabase().insert("action", null, values);
      close();
    }
    return id;
  }

  /**
   * Reads the current view value for id and writes view+1, so 4 becomes 5. It is reached only
   * through logInsert, which holds this object's lock, so no other thread can split the read from
   * the write.
   */
  private void incrementView(String id) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cur = db.query("action", new String[] { "id", "view" }, "id=?", new String[] { id }, null, null,
        null);
    while (cur.moveToNext()) {
      int view = cur.getInt(cur.getColumnIndex("view"));
      HashMap keyCount = new HashMap();
      keyCount.put("view", view + 1);
      updateCounts(id, keyCount);
      cur.close();
      break;
    }
  }

  /**
   * Builds one record per row in the form id,view,click,dowload,type followed by @. For example,
   * item a1 with 5 views, 2 clicks and 0 downloads in a type-2 file gives "a1,5,2,0,2@". An empty
   * table yields no records.
   */
  public synchronized String getAllData() {
    StringBuffer alldata = new StringBuffer();
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cur = db.query("action", null, null, null, null, null, null);
    while (cur.moveToNext()) {
      String id = cur.getString(cur.getColumnIndex("id"));
      String viewCount = cur.getString(cur.getColumnIndex("view"));
      String clickCount = cur.getString(cur.getColumnIndex("click"));
      String dowloadCount = cur.getString(cur.getColumnIndex("dowload"));
      alldata.append(id).append(",");
      alldata.append(viewCount).append(",");
      alldata.append(clickCount).append(",");
      alldata.append(dowloadCount).append(",");
      alldata.append(tableType).append("@");
    }
    Logger.log(tableType + " new getAllData:" + alldata);
    cur.close();
    close();
    return alldata.toString();
  }

  public synchronized void logInsert(AdItem item) {
    Logger.log("NewDatabaseHelper.insertRecord()" + tableType + " " + insertRecord(item));
  }

  public synchronized boolean exists(String itemId) {
    SQLiteDatabase db = this.getReadableDatabase();
    String id = null;
    Cursor cur = db.rawQuery("SELECT id FROM action WHERE id=?", new String[] { itemId });
    if (cur.moveToNext()) {
      int idIndex = cur.getColumnIndex("id");
      id = cur.getString(idIndex);
      int packageIndex = cur.getColumnIndex("package");
      if (packageIndex > -1) {
        String result = cur.getString(packageIndex);
        Logger.log("NewDatabaseHelper.find(new )" + result);
      }
      cur.close();
      db.close();
    } else {
      cur.close();
      close();
    }
    return id != null;
  }

  /**
   * Drops and recreates the action table, clearing every count; the schema text must match
   * onCreate.
   */
  public synchronized void reset() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("DROP TABLE action");
    db.execSQL("create table action(id TEXT,package TEXT,dowload int,view int,click int)");
    close();
  }

  /**
   * Returns at once while the increment runs on a new thread, so a getAllData call made right
   * after may not see it yet.
   */
  public void incrementClickAsync(String id) {
    new ClickCountTask(this, id).start();
  }

  public void incrementDownloadAsync(String id) {
    new DownloadCountTask(this, id).start();
  }
}
