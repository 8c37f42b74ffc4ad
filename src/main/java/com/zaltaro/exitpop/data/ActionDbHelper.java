/*
 * Keeps one SQLite table of ad actions keyed by ad id, holding package name, title, download URL,
 * install state, view and click counts and a download state. saveTask inserts a new row, or
 * rewrites an existing one through updateTask when exists finds the id. Both paths set
 * dowload_state to "0", the only state getPendingTask selects. getPendingTask also reads a
 * per-item retry counter from SharedPreferences, and isInstalled and getAppStatus look up the
 * first row matching a package name. Each query and update method opens the database itself and
 * closes it before returning.
 */
package com.zaltaro.exitpop.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltaro.exitpop.request.AdItem;
import com.zaltaro.exitpop.request.AdResponse;

import java.util.HashMap;
import java.util.Iterator;

public class ActionDbHelper extends SQLiteOpenHelper {

  public ActionDbHelper(Context context, String name, int version) {
    this(context, name, null, 1);
  }

  public ActionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, 1);
  }

  /**
   * Creates a new helper on each call; the database file is opened only when a query or update
   * asks for it.
   */
  public static ActionDbHelper open(Context context, String name) {
    return new ActionDbHelper(context, name, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.log("create a database" + db.toString());
    // The id column is declared int, while the other methods bind ids as strings in their id=?
    // clauses.
    db.execSQL("create table action(id int,package varchar(30),state varchar(2)," +
        "view int,click int,title varchar(20)," +
        "url varchar(100),dowload_state varchar(2))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.log("upgrade a database");
  }

  /**
   * Copies the current cursor row into item, then closes both the cursor and the database, so the
   * caller must return right after it and must not move the cursor again.
   */
  private void fillTaskInfo(AdItem item, Cursor cur, SQLiteDatabase db) {
    item.id = cur.getString(cur.getColumnIndex("id"));
    item.packageName = cur.getString(cur.getColumnIndex("package"));
    item.name = cur.getString(cur.getColumnIndex("title"));
    item.appUrl = cur.getString(cur.getColumnIndex("url"));
    Logger.log("DatabaseHelper.getDowloadTaskInfo(获取下载任务)" + item.appUrl);
    item.downloadState = cur.getString(cur.getColumnIndex("dowload_state"));
    cur.close();
    db.close();
  }

  // 获取下载的任务
  public AdItem getPendingTask(Context context, boolean downloadTask, String itemId) {
    // Returns an item filled from the first row that has dowload_state "0", a non-empty id and a
    // match for itemId. If no row qualifies, the returned item is blank rather than null, so
    // callers must check its fields.
    AdItem item = new AdItem(new AdResponse());
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cur = db.query("action", new String[] { "id", "package", "dowload_state", "title", "url" },
        "dowload_state=?", new String[] { "0" }, null, null, null);
    while (cur.moveToNext()) {
      String id = cur.getString(cur.getColumnIndex("id"));
      if (id != null && !id.equals("")) {
        // -1 时直接取第一条任务
        if (itemId.equals("-1")) {
          fillTaskInfo(item, cur, db);
          return item;
        }

        // Rows with other ids are passed over, so a specific itemId yields only the first pending
        // row with that id.
        if (!itemId.equals(id)) {
          continue;
        }
        // 这里检测是否超过了重试的次数
        SharedPreferences shared = context.getSharedPreferences("ad_retry" + id, Context.MODE_PRIVATE);
        // The counter lives in a SharedPreferences file named after the id and defaults to 0; this
        // method only reads it. A download task is returned whatever the count. Otherwise a count
        // of 0 or 1 passes and 2 or more is skipped: retry=2 with downloadTask false logs and
        // keeps scanning.
        int retryTimes = shared.getInt("retry", 0);
        if (downloadTask || retryTimes < 2) {
          fillTaskInfo(item, cur, db);
          return item;
        } else {
          Logger.log("DatabaseHelper.getDowloadTaskInfo(当前任务超过了重试次数)" + retryTimes);
        }
      }
    }
    cur.close();
    db.close();
    return item;
  }

  // 更新ID为itemid的这条数据 设置dowload_state为0
  public void updateTask(AdItem item) {
    // Rewrites package, title and URL from item on every row whose id equals item.id. The affected
    // row count is only logged, so an unknown id updates nothing without any error.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("dowload_state", "0");
    values.put("package", item.packageName);
    values.put("title", item.name);
    values.put("url", item.appUrl);
    int row = db.update("action", values, "id=?", new String[] { item.id });
    Logger.log("-----------update------------" + row);
    db.close();
  }

  /**
   * Each key is trimmed before it is used as a column name. Each value must be a String, or the
   * cast throws ClassCastException; the raw map type means the compiler does not check this.
   */
  public void updateFields(String itemid, HashMap field) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    Iterator it = field.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      values.put(key.trim(), (String) field.get(key));
    }
    int row = db.update("action", values, "id=?", new String[] { itemid });
    Logger.log("-----------update影响的行数------------" + row);
    db.close();
  }

  public boolean exists(String itemId) {
    SQLiteDatabase db = this.getReadableDatabase();
    String id = null;
    // Only the id column is fetched, and the row counts as present when the id it returns is
    // non-null.
    Cursor cur = db.rawQuery("SELECT id FROM action WHERE id=?", new String[] { itemId });
    if (cur.moveToNext()) {
      int idIndex = cur.getColumnIndex("id");
      id = cur.getString(idIndex);
      int packageIndex = cur.getColumnIndex("package");
      if (packageIndex > -1) {
        String result = cur.getString(packageIndex);
        Logger.log("DatabaseHelper.find()" + result);
      }
      cur.close();
      close();
    } else {
      cur.close();
      close();
    }
    return id != null;
  }

  /**
   * Returns the SQLite row id of a newly inserted row, or -1 if the insert fails. It also returns
   * -1 when an existing row was updated, so -1 alone does not tell which happened. A new row
   * starts with state, view and click at "0".
   */
  public int saveTask(AdItem item) {
    if (exists(item.id)) {
      updateTask(item);
    } else {
      ContentValues values = new ContentValues();
      values.put("id", item.id);
      values.put("package", item.packageName);
      values.put("title", item.name);
      values.put("url", item.appUrl);
      values.put("dowload_state", "0");
      values.put("state", "0");
      values.put("view", "0");
      values.put("click", "0");
      SQLiteDatabase db = this.getWritableDatabase();
      int id = (int) db.insert("action", null, values);
      close();
      db.close();
      return id;
    }
    return -1;
  }

  // 这个方法是查询第一条AppData的状态
  public String[] getAppStatus(String packageName) {
    // Returns {id, state} of the first row whose package matches packageName under LIKE, so % or _
    // in the name act as wildcards. With no match, both entries keep their initial values.
    String[] status = { "", "" };
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cur = db.query("action", new String[] { "id", "package", "state", "view", "click" }, "package like ?",
        new String[] { packageName }, null, null, null);
    if (cur.moveToNext()) {
      String id = cur.getString(cur.getColumnIndex("id"));
      String state = cur.getString(cur.getColumnIndex("state"));
      status[0] = id;
      status[1] = state;
      cur.close();
      close();
      db.close();
      return status;
    } else {
      cur.close();
      close();
      db.close();
      return status;
    }
  }

  // 这个方法是去判断DB中的这一条是否已经安装
  public boolean isInstalled(String packageName) {
    // Only the first row matching packageName under LIKE is checked, and only a state of exactly
    // "1" counts as installed. No match, a null state or any other value gives false.
    boolean installed = false;
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cur = db.query("action", new String[] { "id", "package", "state" }, "package like ?",
        new String[] { packageName }, null, null, null);
    if (cur.moveToNext()) {
      String state = cur.getString(cur.getColumnIndex("state"));
      if (state != null && state.equals("1")) {
        installed = true;
      } else {
        installed = false;
      }
      cur.close();
      close();
      db.close();
      Logger.log("-------------selectInstall 当前ad是否已经安装:" + installed);
      return installed;
    } else {
      cur.close();
      close();
      db.close();
      return installed;
    }
  }
}
