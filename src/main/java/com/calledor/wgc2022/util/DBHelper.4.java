package com.calledor.wgc2022.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * SQLITE Helper
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    public JSONArray getEventList_All() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

            sql = "select * from tblEvent ";
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                // Columns are walked in cursor order, so when a name repeats, the first value that
                // FormatUtil.isNullorEmpty accepts as non-empty wins, and later duplicates only
                // replace a value it counts as empty.
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                // Every column is stored as a string from getString, so numeric
                                // columns reach callers as text. A null column leaves the key
                                // absent, because org.json drops a key put with null, so a later
                                // duplicate can still fill it.
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        // The index only advances after a row is added, so a row that throws is
                        // skipped without leaving a gap in ROW_NUMBER. For example, if the second
                        // of three rows fails, the result holds ROW_NUMBER 0 and 1.
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            // A failure here returns whatever rows were collected so far, and an empty array if
            // the query itself failed.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // The database is closed after every call, so each method opens it again through
            // getReadableDatabase.
            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getEventList_All_Search(String _name) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {


            // isMy is 1 when the event id appears in tblEventMy and 0 otherwise. The same pattern
            // matches either name or name_en.
            sql = "select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where name like ? or name_en like ?";
            // The text is wrapped in % for a substring match, so % or _ typed by the user still
            // act as LIKE wildcards. A null _name becomes the literal pattern "%null%".
            String pattern = "%" + _name + "%";
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{pattern, pattern});

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);

                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getEventList(int category_id) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {


            // The int is inserted inside quotes, so category_id is compared against a text literal
            // such as '3', and SQLite column affinity decides how that comparison works.
            sql = String.format("select * from tblEvent where category_id = '%s'", category_id);
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getEventList(int category_id,int stateTypeID) {
        JSONArray array = new JSONArray();
        Log.i("dbhelper getEventList category_id", ""+category_id);
        Log.i("dbhelper getEventList stateTypeID", ""+stateTypeID);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

            // A stateTypeID of 1 selects events starting after today and 2 selects events running
            // today. Any other value, including 0 or a negative number, falls through to ended
            // events.
            if (stateTypeID == 1) {//開催前
                // date('now') is the current UTC date as 'YYYY-MM-DD', and it is compared as text.
                // If begin_at also holds a time, then 'YYYY-MM-DD 10:00' sorts after the bare date
                // on that same day.
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and begin_at >  date('now') order by begin_at asc", category_id);
            }
            else if (stateTypeID == 2) {//開催中
                // Both bounds are inclusive: an event whose end_at equals today's date string
                // still counts as running.
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and date('now') >= begin_at and date('now') <= end_at order by begin_at desc", category_id);
            }
            else {//終了

                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and date('now') > end_at order by begin_at desc", category_id);
            }
            Log.i("dbhelper getEventList sql", sql);
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getAppEventList(int app_admin_id,int stateTypeID) {
        JSONArray array = new JSONArray();
        Log.i("dbhelper getEventList app_admin_id", ""+app_admin_id);
        Log.i("dbhelper getEventList stateTypeID", ""+stateTypeID);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

            // Filters by app_admin_id with the same three states and ordering as getEventList(int,
            // int). Upcoming events are sorted soonest first, the others latest first.
            if (stateTypeID == 1) {//開催前
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where app_admin_id = '%s' and begin_at >  date('now') order by begin_at asc", app_admin_id);
            }
            else if (stateTypeID == 2) {//開催中

                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where app_admin_id = '%s' and date('now') >= begin_at and date('now') <= end_at order by begin_at desc", app_admin_id);
            }
            else {//終了

                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where app_admin_id = '%s' and date('now') > end_at order by begin_at desc", app_admin_id);
            }
            Log.i("dbhelper getEventList sql", sql);
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getEventAllList(int stateTypeID) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

            if (stateTypeID == 1) {//開催前
                // This method uses datetime('now') rather than date('now'), so the comparison
                // includes the current UTC time of day, as 'YYYY-MM-DD HH:MM:SS'.
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where begin_at >  datetime('now') order by begin_at asc");
            }
            else if (stateTypeID == 2) {//開催中
                // BETWEEN is inclusive at both ends, so an event is running at exactly its
                // begin_at and end_at.
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where datetime('now') between begin_at AND end_at order by begin_at desc");
            }
            else {//終了
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where datetime('now') > end_at order by begin_at desc");
            }
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getEventGroupByCount() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {


            // Produces one row per category_id. counts is the number of events, and num_user is
            // the sum over those events, which SQLite returns as null when every num_user in the
            // group is null.
            sql = "select category_id, count(*) as counts, sum(num_user) as num_user from tblEvent group by category_id";
            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

    public JSONArray getMessageGroupByCount() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

            // deleteMessage_My runs before the select, so the list is read after it has changed
            // tblMessage.
            int userNumber = SPUtil.getInstance().getUserNumber(getContext());
            deleteMessage_My(userNumber);

                // The subquery keeps only the row with the highest id for each message_id, so each
                // thread appears once with its latest entry. newCount is the number of rows in
                // that thread addressed to this user with receiver_read = 0. Threads whose
                // message_id is listed in tblUserBlock are left out, and the newest updated_at
                // comes first.
                sql = "select MM.* , " +
                    "(select count(*) from tblMessage M1 where M1.message_id = MM.message_id and M1.receiver_id = '"+userNumber+"' and M1.receiver_read = 0) as newCount " +
                    "from tblMessage MM " +
                    "join " +
                    "( select max(id) as max_id from tblMessage M group by message_id ) SUB " +
                    "ON MM.id = SUB.max_id  AND MM.message_id NOT IN (SELECT id from tblUserBlock) order by MM.updated_at desc";


            db = this.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                int index = 0;
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        object.put("ROW_NUMBER", index);
                        // Every message row is logged in full before it is added.
                        LogUtil.d(object.toString());
                        array.put(object);
                        index++;

                    } catch (Exception e) {
                        LogUtil.w(e);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return array;
    }

}
