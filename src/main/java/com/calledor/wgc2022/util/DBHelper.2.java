package com.calledor.wgc2022.util;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method opens its own database handle and closes it before returning, so no connection
 * outlives a call.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * EVENT_MODULE insert
     */
    public int insertEventModuleList(JSONArray array) {
        if (array != null && array.length() >= 1) {
            // Every existing module row is wiped before any insert, so a non-empty array replaces
            // the whole table, not just the events it lists.
            this.deleteEventModuleAllList();

            // Return codes: 1 success, -1 failure before commit, -2 endTransaction failed, -3
            // close failed; a later failure overwrites an earlier code.
            int nReturn = 1;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = JSONUtil.getJSONObject(array, i);

                // Modules are read per event object; each event gets its own transaction, so one
                // event's rows commit independently of the others.
                JSONArray modules = JSONUtil.getJSONArray(obj, "modules");

                SQLiteDatabase db = null;
                String sqlString = null;
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();

                    // A failed row is logged and skipped inside the loop, so the transaction still
                    // commits the rows that did insert and the return code stays 1.
                    for (int j = 0; j < modules.length(); j++) {
                        JSONObject moduleObj = JSONUtil.getJSONObject(modules, j);

                        sqlString = "insert into tblEventModule(id, event_id, type, name, name_en, icon, order_no, properties ) "
                                + " values(?, ?, ?, ?, ?, ?, ?, ?)"
                                + "\t\t";
                        LogUtil.d("sqlString j + " + j + " : " + sqlString);
                        try {
                            db.execSQL(sqlString, new Object[]{
                                    JSONUtil.getString(moduleObj, "id", "", false),
                                    JSONUtil.getString(moduleObj, "event_id", "", false),
                                    JSONUtil.getString(moduleObj, "type", "", false),
                                    JSONUtil.getString(moduleObj, "name", "", false),
                                    JSONUtil.getString(moduleObj, "name_en", "", false),
                                    JSONUtil.getString(moduleObj, "icon", "", false),
                                    JSONUtil.getString(moduleObj, "order", "", false),
                                    JSONUtil.getString(moduleObj, "properties", "", false)});
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    nReturn = -1;
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                            nReturn = -2;
                        } finally {
                            try {
                                db.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                nReturn = -3;
                            }
                        }
                    }
                }
            }

            // Banners are written from the same array after all module transactions have closed,
            // whatever their return codes.
            this.insertEventBannerList(array);

            return nReturn;
        }

        // A null or empty array deletes nothing and returns 0, leaving the stored modules as they
        // were.
        return 0;
    }

    /**
     * EVENT_MODULE
     */
    public JSONArray getEventModuleList(int event_id) {
        LogUtil.d("DBHelper getEventModuleList", "start");
        JSONArray jsonArray = new JSONArray();

        String sqlString;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Rows come back sorted by order_no; every column is read with getString, so numbers
            // arrive in the JSON as strings.
            sqlString = "select * from tblEventModule where event_id=" + event_id + "  order by order_no asc";

            db = getReadableDatabase();

            // On any query failure the exception is logged and an empty array is returned, so
            // callers cannot tell an error from no rows.
            cursor = db.rawQuery(sqlString, null);
            if (cursor != null) {
                int colTotal = cursor.getColumnCount();

                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();

                    // A row whose conversion throws is dropped and the rest are still returned.
                    try {
                        for (int i = 0; i < colTotal; i++) {
                            JSONUtil.put(obj, cursor.getColumnName(i), cursor.getString(i));
                        }

                        jsonArray.put(obj);
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return jsonArray;
    }

    /**
     * EVENT_MODULE delete
     */
    public int deleteEventModuleList(int event_id) {
        int nReturn = 1;
        SQLiteDatabase db = null;
        String sqlString = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            sqlString = String.format("delete from tblEventModule"
                            + " where event_id = %s",
                    event_id);
            LogUtil.d("sqlString : " + sqlString);
            try {
                // A failed delete is swallowed here, so the transaction still commits and the
                // method returns 1.
                db.execSQL(sqlString);
            } catch (Exception e) {
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            nReturn = -1;
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    nReturn = -2;
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        nReturn = -3;
                    }
                }
            }
        }

        return nReturn;
    }

    /**
     * EVENT_MODULE delete All
     */
    public int deleteEventModuleAllList() {
        int nReturn = 1;
        SQLiteDatabase db = null;
        String sqlString = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            sqlString = "delete from tblEventModule";
            LogUtil.d("sqlString : " + sqlString);
            try {
                db.execSQL(sqlString);
            } catch (Exception e) {
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            nReturn = -1;
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    nReturn = -2;
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        nReturn = -3;
                    }
                }
            }
        }

        return nReturn;
    }

    /**
     * EVENT info
     */
    public JSONArray getEventInfo(int event_id) {
        LogUtil.d("DBHelper getEventInfo", "start");
        JSONArray jsonArray = new JSONArray();

        String sqlString;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Matches on id, so normally at most one row, but the result is still an array; an
            // unknown id gives an empty array.
            sqlString = "select * from tblEvent where id=" + event_id;

            db = getReadableDatabase();

            cursor = db.rawQuery(sqlString, null);
            if (cursor != null) {
                int colTotal = cursor.getColumnCount();

                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();

                    try {
                        for (int i = 0; i < colTotal; i++) {
                            JSONUtil.put(obj, cursor.getColumnName(i), cursor.getString(i));
                        }

                        jsonArray.put(obj);
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return jsonArray;
    }

    /**
     * userBlock insert
     */
    public int insertUserBlock(int id) {
        int nReturn = 1;

        SQLiteDatabase db = null;
        String sqlString = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            // The id is formatted as an int, so the statement always holds a plain number; a
            // failed insert, such as a repeated id if the table rejects duplicates, is logged and
            // still returns 1.
            sqlString = String.format("insert into tblUserBlock(id) values(%s)", id);
            LogUtil.d("sqlString : " + sqlString);
            try {
                db.execSQL(sqlString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            nReturn = -1;
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    nReturn = -2;
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        nReturn = -3;
                    }
                }
            }
        }

        return nReturn;
    }
}
