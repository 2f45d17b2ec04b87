package com.calledor.wgc2022.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android SQLite Helper Class
 * @see SQLiteDatabase
 * @see SQLiteOpenHelper
 */
public class DBHelper extends SQLiteOpenHelper {

    public synchronized void updateMessageRead(int messageId) {
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            
            String sql = "update tblMessage set receiver_read = 1 where id = "+messageId;
            db.execSQL(sql);
            
            db.setTransactionSuccessful();            
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(null != db) {
                try {
                    db.endTransaction();    
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                    
                }
            }
        }
    }
    
    public JSONArray getMessageList(int messageId) {
        JSONArray result = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            String sql = String.format("select * from tblMessage where message_id = '%s' order by id ", messageId);
            LogUtil.d("sql : " + sql);

            db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);

                            if (!row.has(columnName)) {
                                row.put(columnName, cursor.getString(i));
                            } else if (row.has(columnName) && FormatUtil.isNullorEmpty(row.getString(columnName))) {
                                row.remove(columnName);
                                row.put(columnName, cursor.getString(i));
                            }
                        }
                        row.put("ROW_NUMBER", count++);
                        LogUtil.d(row.toString());
                        result.put(row);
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

        return result;
    }
    
    public JSONArray getMessageList() {
        JSONArray result = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            cursor =   db.rawQuery("select * from tblMessage order by id ", null);
            if (cursor != null) {
                int count = 0;
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);

                            if (!row.has(columnName)) {
                                row.put(columnName, cursor.getString(i));
                            } else if (row.has(columnName) && FormatUtil.isNullorEmpty(row.getString(columnName))) {
                                row.remove(columnName);
                                row.put(columnName, cursor.getString(i));
                            }
                        }
                        row.put("ROW_NUMBER", count++);
                        LogUtil.d(row.toString());
                        result.put(row);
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

        return result;
    }
    
    
    public int getMessageUnreadCount() {
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
        	String sql = "select count(*) as counts from tblMessage where receiver_read = 0 "
                    +" and receiver_id = "+SPUtil.getInstance().getUserNumber(getContext()) 
                    + " AND message_id NOT IN (SELECT id from tblUserBlock)"; 
            db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        count = cursor.getInt(0);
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

        return count;
    }
    
    

	private void create_tblSchedule(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tblSchedule ");

		String sql = "";
        sql += ("CREATE TABLE IF NOT EXISTS tblSchedule ");

        sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";
   
        sql += " \t, id\t\t\t\tINT";
        sql += " \t, event_id\t\t\tINT";
        sql += " \t, module_id\t\t\tINT";
        sql += " \t, name\t\t\t\tTEXT";
        sql += " \t, name_en\t\t\tTEXT";
        sql += " \t, location\t\t\tTEXT";
        sql += "\t, location_en\t\tTEXT";
        sql += "\t, desc\t\t\t\tTEXT";
        sql += " \t, desc_en\t\t\tTEXT";
        sql += " \t, date\t\t\t\tTEXT";
        sql += " \t, begin_at\t\t\tTEXT";
        sql += " \t, end_at\t\t\tTEXT";
        sql += " \t, speakers\t\t\tTEXT";
        sql += " \t, documents\t\t\tTEXT";
        sql += " \t, links\t\t\t\tTEXT";
        sql += " \t, photo_1\t\t\tTEXT";
        sql += " \t, photo_1_thumb\t\tTEXT";
        
        sql += " \t, insert_dt\t\t\tTEXT";
        sql += " \t, is_my_schedule\tINT";
        sql += " \t, parent_schedule\tINT";
        sql += " \t, enabled\t        INT";
        sql += "    , alarm_time        INT";
        sql += " ) ";

        db.execSQL(sql);
	}

	public int addSchedule(int eventId, JSONArray json, boolean isDeleteOld) {
	    LogUtil.d("DBHelper insSchdule", "start");
        if(json == null) {
            LogUtil.d("DBHelper insSchdule", "end");
            return 0;
        }
        
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            
            String insert_dt = String.valueOf(System.currentTimeMillis());
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = JSONUtil.getJSONObject(json, i);
                insert(db, obj, eventId, insert_dt);
            }
            
            if (isDeleteOld) {
                StringBuilder sb = new StringBuilder();
                sb.append("insert_dt != '").append(insert_dt).append("'");
                sb.append(" AND event_id=").append(eventId);

                long delCount = db.delete("tblSchedule", sb.toString(), null);
                LogUtil.d("DBHelper insSchdule", "delete : " + delCount);
            }
            db.setTransactionSuccessful();            
        }catch (Exception e) {
            // the transaction is rolled back in finally; the failure is not reported
        }finally {
            try {
                db.endTransaction();    
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }                    
            }
        }
        LogUtil.d("DBHelper insSchdule", "end");
        return 1;
	}


	public int addScheduleForDetail(int eventId, JSONObject json) {
        LogUtil.d("DBHelper insSchdule", "start");
        if(json == null || json.length() < 1) {
            LogUtil.d("DBHelper insSchdule", "end");
            return 0;
        }
        
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            
            String insert_dt = String.valueOf(System.currentTimeMillis());
            insert(db, json, eventId, insert_dt);
            
            db.setTransactionSuccessful();            
        }catch (Exception e) {
            // the transaction is rolled back in finally; the failure is not reported
        }finally {
            try {
                db.endTransaction();    
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }                    
            }
        }
        LogUtil.d("DBHelper insSchdule", "end");
        return 1;
    }
}
