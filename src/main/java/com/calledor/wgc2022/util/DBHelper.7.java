package com.calledor.wgc2022.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    // 유저 메모 삭제
    // 반환값 1: 성공, -1: 실패, -2: 트랜잭션 종료 실패, -3: DB 닫기 실패
    public int deleteUserMemo(int policyId) {
        int errorCode = 1;

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            String sqlString;

            // The delete runs inside its own try whose catch swallows errors, so a failed delete
            // still commits and returns 1; only getWritableDatabase, beginTransaction or
            // setTransactionSuccessful failing yields -1.
            db.beginTransaction();

            // policyId is matched against user_id as a quoted string literal, so SQLite compares
            // by the column's affinity rather than by integer.
            sqlString = String.format("delete from tblUserMemo where user_id = '%s'", policyId);
            LogUtil.d("sqlString : " + sqlString);
            try {
                db.execSQL(sqlString);
            } catch (Exception e) {

            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
        } finally {
            // Later failures overwrite the code, so if both ending and closing fail the caller
            // sees -3, not -2.
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = -2;
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = -3;
                    }
                }
            }
        }

        return errorCode;
    }

    // 자녀 스케줄 개수
    public int getChildScheduleCount(int policyId) {
        SQLiteDatabase db = null;

        Cursor cursor = null;

        int getCount = 0;

        try {
            try {
                // The returned user number is discarded; the query below is not filtered by user.
                SPUtil.getInstance().getUserNumber(getContext());

                String selectStr = "select count(*) as counts from tblSchedule where parent_schedule = " + policyId;


                db = getReadableDatabase();
                cursor = db.rawQuery(selectStr, null);
                if (cursor != null) {
                    // count(*) yields exactly one row, so the loop body runs once; on any failure
                    // the method returns 0, which the caller cannot tell apart from no child
                    // schedules.
                    while (cursor.moveToNext()) {
                        try {
                            getCount = cursor.getInt(0);
                        } catch (Exception e) {
                            LogUtil.w(e);
                        }


                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }


            // The database is closed after every call, so each call reopens it through
            // getReadableDatabase.
            if (db != null) {
                db.close();
            }

        }

        return getCount;
    }


    // 배너 데이터 추가
    public int insertEventBannerList(JSONArray jsonArray) {
        int errorCode = 1;
        // Null or empty input returns 0 and leaves the existing banners untouched; any other input
        // first clears the whole table.
        if (jsonArray == null || jsonArray.length() < 1) {
            return 0;
        }

        // The delete runs in its own transaction, so if every insert below fails the table stays
        // empty rather than keeping the old rows.
        deleteEventBanner();
        SQLiteDatabase db = null;

        Log.i("insertEventBannerList json", jsonArray.toString());

        // Each outer element gets its own transaction and open/close cycle; errorCode reflects the
        // last failure seen across all of them, and a later success does not reset it.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObject = JSONUtil.getJSONObject(jsonArray, i);

            // If an element has no "banners" array this is expected to be null, the length call
            // throws, and the element is reported as -1 while the loop continues.
            JSONArray banners = JSONUtil.getJSONArray(jObject, "banners");

            try {
                db = getWritableDatabase();
                String sqlString;
                db.beginTransaction();

                for (int j = 0; j < banners.length(); j++) {
                    final JSONObject item = JSONUtil.getJSONObject(banners, j);


                    sqlString = "insert into tblEventBanner " +
                                    " (id, event_id, module_id, order_no, banner, href) " +
                                    " values(?, ?, ?, ?, ?, ?)\t";
                    Object[] bindArgs = new Object[] {
                            JSONUtil.getString(item, "id", "", false),
                            JSONUtil.getString(item, "event_id", "", false),
                            JSONUtil.getString(item, "module_id", "", false),
                            JSONUtil.getString(item, "order", "", false),
                            JSONUtil.getString(item, "banner", "", false),
                            JSONUtil.getString(item, "href", "", false)
                    };
                    LogUtil.d("insertEventBannerList sqlString j + " + j + " : " + sqlString);

                    // A single row that fails to insert is logged and skipped; the transaction
                    // still commits the rest.
                    try {
                        db.execSQL(sqlString, bindArgs);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("insertEventBannerList error", e.toString());
                    }



                }

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
                errorCode = -1;
                Log.e("insertEventBannerList error", e.toString());
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = -2;
                    } finally {
                        try {
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorCode = -3;
                        }
                    }
                }
            }
        }


        return errorCode;

    }

    // 배너 데이터 삭제
    public void deleteEventBanner() {

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            String sqlString;
            db.beginTransaction();
            sqlString = "delete from tblEventBanner ";
            db.execSQL(sqlString);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        db.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    // 배너 데이터 가져오기
    public JSONArray getEventBannerList(int eventId) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            try {
                // eventId is an int, so it is formatted as a bare number and matches event_id by
                // numeric comparison.
                String selectStr = String.format("select * from tblEventBanner where event_id = %s order by order_no asc", eventId);


                db = getReadableDatabase();
                cursor = db.rawQuery(selectStr, null);
                if (cursor != null) {

                    JSONObject item;
                    int rowNumber = 0;
                    while (cursor.moveToNext()) {
                        item = new JSONObject();
                        try {
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                final String key = cursor.getColumnName(i);
                                // Only the first column with a given name is kept unless its value
                                // is null or empty, in which case a later same-named column
                                // replaces it.
                                if (!item.has(key)) { // item에 키가 없으면, 추가
                                    item.put(key, cursor.getString(i));
                                } else if (item.has(key) && FormatUtil.isNullorEmpty(item.getString(key))) { // 이미 있는 키의 값이 비어 있으면 삭제하고 새로 추가
                                    item.remove(key);
                                    item.put(key, cursor.getString(i));
                                }

                            }

                            // ROW_NUMBER is the zero-based position in order_no order, e.g. the
                            // third banner gets 2; rows that fail to convert are skipped without
                            // using up a number.
                            item.put("ROW_NUMBER", rowNumber);
                            rowNumber++;
                            jsonArray.put(item);
                        } catch (Exception e) {
                            LogUtil.w(e);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("getEventBannerList error", e.toString());

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        Log.i("getEventBannerList jsonArray", jsonArray.toString());

        return jsonArray;

    }


}
