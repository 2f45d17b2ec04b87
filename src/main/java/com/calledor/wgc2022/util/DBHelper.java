/*
 * Keeps a local SQLite cache of events, event modules and banners, chat messages, schedules, and
 * the user's block, starred and memo lists. JSON arrays from the caller are written into tables
 * and read back as JSON arrays of string-valued rows. The query and update methods fetch a handle
 * from the helper, work inside one transaction where they write, and close the handle before
 * returning. Because the helper hands out one cached handle, a method that calls another DB method
 * must let it finish first: insertEventModuleList, insertEventBannerList, insertMessageList and
 * getMessageGroupByCount run their delete step before opening their own handle. Write methods
 * return 1 on success, -1 for a failure in the body, -2 if ending the transaction fails and -3 if
 * closing fails, with later steps overwriting earlier codes.
 */
package com.calledor.wgc2022.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.Cursor;
import android.util.Log;
import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DB_NAME and DB_VERSION passed to the super constructor pick the database file and decide when
 * onCreate or onUpgrade runs.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";

	private static final String DB_NAME = "com.calledor.wgc2022.db";
	/**
	 * Raising this number makes onUpgrade run on devices holding an older file, and onUpgrade
	 * drops and rebuilds every table, so all cached rows are lost.
	 */
	private static final int    DB_VERSION = 15;

	public static final String MESSAGE_TYPE_INBOX    = "1";
	public static final String MESSAGE_TYPE_SENT     = "2";
	public static final String MESSAGE_TYPE_SENT_TEMP= "3";

	/**
	 * Read by insertMessageList, getMessageGroupByCount and getMessageUnreadCount to look up the
	 * signed-in user's number through SPUtil.
	 */
	private Context mContext;
	/**
	 * Set only here; opening it in the constructor makes onCreate or onUpgrade run when the helper
	 * is built rather than on the first query, while the other methods fetch their own handle.
	 */
	private SQLiteDatabase mSQLiteDatabase;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		setContext(context);

		// A failure to open is only logged; the helper object is still returned and each later
		// method tries to open the database again.
		try {
			mSQLiteDatabase = getWritableDatabase();
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An exception from any create step stops createDB at that point, so tables after it in
		// createDB are not made; the error is only logged and the open goes on.
		try{
		    createDB(db);		    
		} catch (SQLException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            LogUtil.w(e);
        }	    
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old and new version numbers are ignored: every table is dropped and recreated, so
		// cached data is discarded and refilled from later server calls. Unlike onCreate, an
		// exception here is not caught.
		createDB(db);
	}

	/**
	 * Each create method drops its table before creating it, so calling this on a live database
	 * leaves every table empty.
	 */
	private void createDB(SQLiteDatabase db) {
		create_tblEvent(db);
		create_tblEventMy(db);
		create_tblMessage(db);
		create_tblSchedule(db);
		create_tblUserBlock(db);	
		create_tblUserStarred(db);
		create_tblUserMemo(db);			
		create_tblEventModule(db);
		create_tblEventBanner(db);
	}

	/**
	 * _ID is a local autoincrement key; the server's id goes in the separate id column, whose
	 * UNIQUE constraint makes a second insert with the same id fail.
	 */
	private void create_tblEvent(SQLiteDatabase db) {
		/**
		 * @param id
		 *            ID
		 * @param admin_id
		 *            관리자 ID
		 * @param category_id
		 *            카테고리 ID
		 * @param name	현장 명
		 * @param name_en	현장 명 (English)
		 * @param location	현장 위치
		 * @param location_en	현장 위치 (English)
		 * @param desc 설명
		 * @param desc_en 설명 (English)
		 * @param begin_at	시작일
		 * @param end_at	종료일
		 * @param num_user	유저수
		 * @param longitude 경도
		 * @param latitude	위도
		 * @param phone	번호
		 * @param icon		아이콘
		 * @param photo_1	사진1
		 * @param photo_2	사진2
		 * @param photo_3	사진3
		 * @param photo_4	사진4
		 * @param photo_1_thumb	사진1 (소형)
		 * @param photo_2_thumb	사진2 (소형)
		 * @param photo_3_thumb	사진3 (소형)
		 * @param photo_4_thumb	사진4 (소형)
		 * @param start_point	시작점
		 * @param app_admin_id	앱 관리자 ID
		 */
		db.execSQL("DROP TABLE IF EXISTS tblEvent ");
    
		String sql = "";

		// The table was just dropped above, so IF NOT EXISTS always finds no table and a fresh one
		// is built.
		sql += "" + "CREATE TABLE IF NOT EXISTS tblEvent ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		// The tab characters inside these strings are plain whitespace to SQLite and only line up
		// the column list in logs.
		sql += " \t, id\t\t\t\tINT";
		sql += " \t, admin_id\t\t\tINT";
		sql += " \t, category_id\t\tINT";
		sql += " \t, name\t\t\t\tTEXT";
		sql += " \t, name_en\t\t\tTEXT";
		sql += " \t, location\t\t\tTEXT";
		sql += "\t, location_en\t\tTEXT";
		sql += "\t, desc\t\t\t\tTEXT";
		sql += " \t, desc_en\t\t\tTEXT";
		// SQLite has no real date type; these columns keep the text the server sent, and the state
		// filters in getEventList, getAppEventList and getEventAllList compare that text against
		// date('now') or datetime('now').
		sql += " \t, begin_at\t\t\tDATE";
		sql += " \t, end_at\t\t\tDATE";
		sql += " \t, num_user\t\t\tINT";
		sql += " \t, longitude\t\t\tTEXT";
		sql += " \t, latitude\t\t\tTEXT";
		sql += " \t, phone\t\t\t\tTEXT";
		sql += " \t, icon\t\t\t\tTEXT";
		sql += " \t, photo_1\t\t\tTEXT";
		sql += " \t, photo_2\t\t\tTEXT";
		sql += " \t, photo_3\t\t\tTEXT";
		sql += " \t, photo_4\t\t\tTEXT";
		sql += " \t, photo_1_thumb\t\tTEXT";
		sql += " \t, photo_2_thumb\t\tTEXT";
		sql += " \t, photo_3_thumb\t\tTEXT";
		sql += " \t, photo_4_thumb\t\tTEXT";
		sql += " \t, start_point\t\tINT";
		sql += " \t, app_admin_id\t\tINT";
		
        // The constraint is on the server id, so the same event cannot be cached twice; a
        // duplicate insert raises a constraint error.
        sql += " \t, CONSTRAINT unique_event_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}

	/**
	 * Holds only event ids; the event queries use it in a subquery to mark each row with isMy.
	 */
	private void create_tblEventMy(SQLiteDatabase db) {
		/**
		 * @param id
		 *            ID
		 */
		db.execSQL("DROP TABLE IF EXISTS tblEventMy ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblEventMy ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		// One row per event id the user has marked; the UNIQUE constraint below stops the same id
		// being stored twice.
		sql += " \t, id\t\t\t\tINT";

        sql += " \t, CONSTRAINT unique_event_my_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}
	
	/**
	 * Filled by insertEventModuleList and read per event by getEventModuleList, sorted on
	 * order_no.
	 */
	private void create_tblEventModule(SQLiteDatabase db) {
		/**
		 * @param id ID
		 * @param event_id 현장 ID
		 * @param type 종류
		 * @param name 이름
		 * @param name_en	이름 (English)
		 * @param icon 아이콘
		 * @param order_no 순서
		 * @param properties 속성
		 */
		db.execSQL("DROP TABLE IF EXISTS tblEventModule ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblEventModule ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";
		sql += " \t, event_id\t\t\tINT";
		sql += " \t, type\t\t\t\tTEXT";
		sql += " \t, name\t\t\t\tTEXT";
		sql += " \t, name_en\t\t\tTEXT";
		sql += " \t, icon\t\t\t\tTEXT";
		// order_no takes the value of the JSON key "order" when modules are inserted.
		sql += " \t, order_no\t\t\tINT";
		sql += " \t, properties\t\tTEXT";		
		
        sql += " \t, CONSTRAINT unique_event_module_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}	
	
	/**
	 * Filled by insertEventBannerList from the "banners" arrays and read per event by
	 * getEventBannerList, sorted on order_no.
	 */
	private void create_tblEventBanner(SQLiteDatabase db) {
		/**
		 * @param id ID
		 * @param event_id 현장 ID
		 * @param module_id 모듈 ID
		 * @param order_no	순서
		 * @param banner 배너
		 * @param href 링크
		 */
		db.execSQL("DROP TABLE IF EXISTS tblEventBanner ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblEventBanner ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";
		sql += " \t, event_id\t\t\tINT";
		sql += " \t, module_id\t\t\tINT";
		sql += " \t, order_no\t\t\tINT";
		sql += " \t, banner\t\t\tTEXT";
		sql += " \t, href\t\t\t\tTEXT";
		
        sql += " \t, CONSTRAINT unique_event_banner_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}		
	
	/**
	 * id is the server message id and is unique; message_id holds the id of the other party in the
	 * conversation, set by insertMessageList, so rows sharing message_id form one conversation.
	 */
	private void create_tblMessage(SQLiteDatabase db) {
		/**
		 * @param id
		 *            ID
		 * @param message_id
		 *            메시지 ID
		 * @param sender_id 발신인 ID
		 * @param receiver_id 수신인 ID
		 * @param contents	내용
		 * @param receiver_read	수신인 읽음 여부
		 * @param created_at	발행 일시
		 * @param updated_at	업데이트 일시
		 * @param sender_name 발신인 명
		 * @param sender_name_en 발신인 명 (English)
		 * @param sender_photo_1_thumb 발신인 사진 (소형)
		 */
		db.execSQL("DROP TABLE IF EXISTS tblMessage ");
    
		String sql = "";

		sql += "" + "CREATE TABLE IF NOT EXISTS tblMessage ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";
		sql += " \t, event_id\t\t\tINT";
		sql += " \t, message_id\t\tINT";		
		sql += " \t, sender_id\t\t\tINT";
		sql += " \t, receiver_id\t\tINT";
		sql += " \t, contents\t\t\tTEXT";
		// 0 means unread and 1 read; updateMessageRead sets 1 and the unread counts look for 0.
		sql += " \t, receiver_read\t\tINT";
		sql += "\t, created_at\t\tDATE";
		sql += "\t, updated_at\t\tDATE";
		sql += " \t, sender_email\t\tTEXT";
		// The sender_* columns hold the other party's details as chosen in insertMessageList,
		// which for a message the user sent are the receiver's.
		sql += " \t, sender_name\t\tTEXT";
		sql += " \t, sender_name_en\t\t\tTEXT";
		sql += " \t, sender_photo_1_thumb\t\tTEXT";
		sql += " \t, message_photo_1\t\tTEXT";
        sql += " \t, message_photo_1_thumb\t\tTEXT";
		
        sql += " \t, CONSTRAINT unique_message_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}
	
	/**
	 * Ids stored here are left out of getMessageGroupByCount and getMessageUnreadCount by matching
	 * them against tblMessage.message_id.
	 */
	private void create_tblUserBlock(SQLiteDatabase db) {
		/**
		 * @param id
		 *            ID
		 */
		db.execSQL("DROP TABLE IF EXISTS tblUserBlock ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblUserBlock ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";

        sql += " \t, CONSTRAINT unique_user_block_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}	

	/**
	 * A plain list of starred ids kept unique; insertUserStarred adds and deleteUserStarred
	 * removes them.
	 */
	private void create_tblUserStarred(SQLiteDatabase db) {
		/**
		 * @param id
		 *            ID
		 */
		db.execSQL("DROP TABLE IF EXISTS tblUserStarred ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblUserStarred ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";

        sql += " \t, CONSTRAINT unique_user_starred_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}		
	
	/**
	 * Uniqueness is on id, so several rows may share one user_id, and deleteUserMemo removes all
	 * of them at once.
	 */
	private void create_tblUserMemo(SQLiteDatabase db) {
		/**
		 * @param id ID
		 * @param user_id	사용자 ID
		 * @param contents	내용
		 * @param updated_at	업데이트 일시
		 */		
		db.execSQL("DROP TABLE IF EXISTS tblUserMemo ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblUserMemo ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";
		sql += " \t, user_id\t\t\tINT";
		sql += " \t, contents\t\t\tTEXT";
		sql += "\t, updated_at\t\tDATE";
		
        sql += " \t, CONSTRAINT unique_user_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}			

	/**
	 * Empties tblEvent in one transaction; an error is only printed, so the caller gets no sign
	 * that the delete failed.
	 */
	public void deleteEvent() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			{
				String sql = "";

				sql += "delete from tblEvent ";

				db.execSQL(sql);
			}
			// Reached only if the delete ran; otherwise endTransaction below rolls the transaction
			// back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (db != null) {
				try {
					// endTransaction must come before close, since closing with an open
					// transaction leaves it unfinished; close sits in its own finally so it runs
					// even if ending fails.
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

	/**
	 * Empties the user's marked-event list, with the same transaction and error handling as
	 * deleteEvent.
	 */
	public void deleteEventMy() {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			{
				String sql = "";

				sql += "delete from tblEventMy ";

				db.execSQL(sql);
			}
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

	/**
	 * Removes every row whose conversation key equals the given number; getMessageGroupByCount
	 * passes the signed-in user's own number here before grouping conversations.
	 */
	private void deleteMessage_My(int message_id) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			{
				String sql = "";

				// message_id is an int, so concatenating it yields only a decimal number in the
				// SQL.
				sql += "delete from tblMessage where message_id = " + message_id;

				db.execSQL(sql);
			}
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
	/**
	 * 메시지 삭제. 인자가 없으면 전부, 있으면 그 id (서버 메시지 id) 의 행.
	 */
	public void deleteMessage() {
		// With no bind arguments the statement removes every cached message; insertMessageList
		// calls this before writing a fresh list.
		deleteMessage("delete from tblMessage ", new Object[0]);
	}

	public void deleteMessage(int id) {
		// Matches on the server message id, not on the conversation key in message_id.
		deleteMessage("delete from tblMessage where id = ? ", new Object[] { id });
	}

	/**
	 * Shared body of both public deleteMessage forms: runs one statement with its bind arguments
	 * in a transaction, prints any error and always closes the handle.
	 */
	private void deleteMessage(String sql, Object[] bindArgs) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			db.execSQL(sql, bindArgs);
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


    /**
     * EVENT_MODULE insert
     */
    public int insertEventModuleList(JSONArray array) {
        // A null or empty array returns 0 and leaves the table untouched; otherwise every module
        // row is removed before the new ones are written, including rows of events missing from
        // this array.
        if (array != null && array.length() >= 1) {
            // Runs before this method opens its own handle because it closes the shared handle
            // when done.
            this.deleteEventModuleAllList();

            // Starts at 1 and is only lowered; once one event's block fails, the code stays
            // negative even if later events succeed.
            int nReturn = 1;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = JSONUtil.getJSONObject(array, i);

                // Each element of the outer array is an event object whose "modules" array holds
                // the rows to insert.
                JSONArray modules = JSONUtil.getJSONArray(obj, "modules");

                SQLiteDatabase db = null;
                String sqlString = null;
                // One transaction per event, so a failure in one event rolls back only that
                // event's modules.
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();

                    for (int j = 0; j < modules.length(); j++) {
                        JSONObject moduleObj = JSONUtil.getJSONObject(modules, j);

                        sqlString = "insert into tblEventModule(id, event_id, type, name, name_en, icon, order_no, properties ) "
                                + " values(?, ?, ?, ?, ?, ?, ?, ?)"
                                + "\t\t";
                        LogUtil.d("sqlString j + " + j + " : " + sqlString);
                        try {
                            // All values are bound as strings; SQLite's integer affinity turns
                            // numeric text such as "12" into the integer 12 in the INT columns,
                            // while a missing key arrives as "".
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
                            // A failed insert, such as a duplicate id hitting the UNIQUE
                            // constraint, is only printed; the loop goes on and the transaction is
                            // still committed.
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

            // Banners travel in the same event objects, so they are rewritten from the same array
            // after the modules; the banner result code is not used.
            this.insertEventBannerList(array);

            return nReturn;
        }

        // 0 tells the caller nothing was written because the input was null or empty.
        return 0;
    }

    /**
     * EVENT_MODULE
     */
    public JSONArray getEventModuleList(int event_id) {
        // Returns one JSON object per module of the event, keyed by column name with every value
        // read as a string, sorted by order_no; an error yields whatever rows were read so far, or
        // an empty array.
        LogUtil.d("DBHelper getEventModuleList", "start");
        JSONArray jsonArray = new JSONArray();

        String sqlString;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            sqlString = "select * from tblEventModule where event_id=" + event_id + "  order by order_no asc";

            db = getReadableDatabase();

            cursor = db.rawQuery(sqlString, null);
            if (cursor != null) {
                // Taken once before the loop because every row of this query has the same columns.
                int colTotal = cursor.getColumnCount();

                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();

                    // A row that fails to convert is logged and skipped while the remaining rows
                    // are still read.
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
            // The cursor is closed before the database it reads from.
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
        // Removes the modules of one event; the inner catch hides errors from execSQL, so the
        // transaction is still committed and the result is 1 even when nothing was deleted.
        int nReturn = 1;
        SQLiteDatabase db = null;
        String sqlString = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // The int is formatted with %s, which for an int gives its decimal digits.
            sqlString = String.format("delete from tblEventModule"
                            + " where event_id = %s",
                    event_id);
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
     * EVENT_MODULE delete All
     */
    public int deleteEventModuleAllList() {
        // Empties tblEventModule; called by insertEventModuleList before it writes a fresh list.
        int nReturn = 1;
        SQLiteDatabase db = null;
        String sqlString = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            sqlString = "delete from tblEventModule";
            LogUtil.d("sqlString : " + sqlString);
            // As in deleteEventModuleList, an error here is ignored and the method still returns
            // 1.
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
        // tblEvent.id is unique, so the returned array holds at most one object: the event with
        // this server id, or nothing.
        LogUtil.d("DBHelper getEventInfo", "start");
        JSONArray jsonArray = new JSONArray();

        String sqlString;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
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
        // Adds one blocked id; a duplicate id fails on the UNIQUE constraint inside the inner
        // catch, so the method still returns 1 and the table keeps one row for that id.
        int nReturn = 1;

        SQLiteDatabase db = null;
        String sqlString = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            sqlString = String.format("insert into tblUserBlock(id) values(%s)", id);
            LogUtil.d("sqlString : " + sqlString);
            try {
                db.execSQL(sqlString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Committed even when the insert above threw, since that exception is handled in the
            // inner catch.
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
	 * 로그인 된 유저가 차단한 정보를 삭제
	 */
	public int deleteUserBlock(int blockId){
		// Removes one blocked id; deleting an id that is not stored changes nothing and still
		// returns 1.
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			String sqlString = String.format("delete from tblUserBlock where id = %s", blockId);
			LogUtil.d("sqlString : "+sqlString);

			try {
				db.execSQL(sqlString);
			} catch (Exception e) {}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			res = -1;
			e.printStackTrace();
		} finally {
			// The outer try catches anything thrown by the cleanup itself and reports it as -3.
			try {
				if (db != null) {
					try {
						db.endTransaction();
					} catch (Exception e) {
						e.printStackTrace();
						// 트랜잭션 종료 실패
						res = -2;
					} finally {
						try {
							db.close();
						} catch (Exception e) {
							e.printStackTrace();
							res = -3;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = -3;
			}
		}
		return res;
	}
	
	/**
	 * 로그인 된 유저가 즐겨 찾기에 추가한 유저 정보 저장
	 */
	public int insertUserStarred(int fId){
		// Adds one starred id; as with insertUserBlock, a duplicate is caught inside and the
		// result is still 1.
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			String sqlString = String.format("insert into tblUserStarred(id) values(%s)", fId);
			LogUtil.d("sqlString : "+sqlString);
			try {
				db.execSQL(sqlString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			res = -1;
			e.printStackTrace();
		} finally {
			try {
				if(db != null){
					try {
						db.endTransaction();
					} catch (Exception e) {
						e.printStackTrace();
						// 트랜잭션 종료 실패
						res = -2;
					} finally {
						try {
							db.close();
						} catch (Exception e) {
							e.printStackTrace();
							res = -3;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = -3;
			}
		}
		return res;
	}
	
	/**
	 * 로그인 된 유저가 즐겨 찾기에 추가를 해지한 유저 정보 삭제
	 */
	public int deleteUserStarred(int fId){
		// Removes one starred id; errors from the delete statement are ignored, so only failures
		// to open, begin, end or close change the result.
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			String sqlString = String.format("delete from tblUserStarred where id = %s", fId);
			LogUtil.d("sqlString : " + sqlString);
			
			try {
				db.execSQL(sqlString);
			} catch (Exception e) {}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			res = -1;
			e.printStackTrace();
		} finally {
			try {
				if(db != null){
					try {
						db.endTransaction();
					} catch (Exception e) {
						e.printStackTrace();
						// 트랜잭션 종료 실패
						res = -2;
					} finally {
						try {
							db.close();
						} catch (Exception e) {
							e.printStackTrace();
							res = -3;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = -3;
			}
		}
		return res;
	}
	
	/**
	 * tblEventMy에서 event 정보를 지우는 작업
	 */
	public int deleteEvent_My(int eventId){
		// Removes one event from the user's marked list.
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			// The id is written as a quoted text literal; since the id column has integer
			// affinity, SQLite converts '5' to 5 before comparing, so the row still matches.
			String sqlString = String.format("delete from tblEventMy where id = '%s'", eventId);
			LogUtil.d("sqlString : " + sqlString);
			
			try {
				db.execSQL(sqlString);
			} catch (Exception e) {}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			res = -1;
			e.printStackTrace();
		} finally {
			try {
				if(db != null){
					try {
						db.endTransaction();
					} catch (Exception e) {
						e.printStackTrace();
						// 트랜잭션 종료 실패
						res = -2;
					} finally {
						try {
							db.close();
						} catch (Exception e) {
							e.printStackTrace();
							res = -3;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = -3;
			}
		}
		return res;
	}
	
	/**
	 * 채팅 메시지 정보들 table에 insert
	 */
	public int insertMessageList(JSONArray messageArray){
		// Replaces the whole message cache with the given list and returns how many rows were
		// inserted, 0 for a null or empty list, or a negative code on failure.
		SQLiteDatabase db = null;
		int res = 0;
		
		if(messageArray == null || messageArray.length() < 1)
			return 0;
		
		// message list를 받았으면 기존 데이터는 삭제
		deleteMessage();
		
		// The signed-in user's number decides, for each message, which side of the conversation is
		// the other party.
		int myID = SPUtil.getInstance().getUserNumber(getContext());
		
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			// Carries the previous message's conversation key, used when the user is neither
			// sender nor receiver.
			int msgID = 0;
			// 내가 보내거나 받은 메시지가 아니면 이전 메시지의 상대방 정보를 그대로 사용
			JSONObject contactorObj = null;
			
			for(int i=0; i<messageArray.length(); i++){
				JSONObject messageObj = JSONUtil.getJSONObject(messageArray, i);
				
				int senderID = JSONUtil.getInteger(messageObj, "sender_id");
				int receiverID = JSONUtil.getInteger(messageObj, "receiver_id");
				
				// Example with myID 7: sender 7, receiver 12 gives key 12 and the "receiver"
				// object; sender 12, receiver 7 gives key 12 and the "sender" object; sender 3,
				// receiver 4 keeps key 12 and the earlier contact object. The first message of a
				// list that does not involve the user gets key 0.
				int contactID = msgID;
				
				if(senderID == myID){
					contactID = receiverID;
					contactorObj = JSONUtil.getJSONObject(messageObj, "receiver");
				}
				else if(receiverID == myID){
					contactID = senderID;
					contactorObj = JSONUtil.getJSONObject(messageObj, "sender");
				}

				String sqlString = null;
				String contents = JSONUtil.getString(messageObj, "contents", "", false);
				
				sqlString = "insert into tblMessage(id, event_id, message_id, sender_id, receiver_id, contents, " +
					"receiver_read, created_at, updated_at, sender_email, sender_name, sender_name_en, sender_photo_1_thumb, " +
					"message_photo_1, message_photo_1_thumb) " +
					" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\t\t";
				// The sender_email, sender_name, sender_name_en and sender_photo_1_thumb columns
				// take their values from contactorObj, the other party, not from the message's
				// sender field.
				Object[] bindArgs = new Object[] {
					JSONUtil.getString(messageObj, "id", "", false),
					JSONUtil.getString(messageObj, "event_id", "", false),
					contactID,   // message_id, 상대방 아이디를 키로 한다.
					JSONUtil.getString(messageObj, "sender_id", "", false),
					JSONUtil.getString(messageObj, "receiver_id", "", false),
					contents,
					JSONUtil.getString(messageObj, "receiver_read", "", false),
					JSONUtil.getString(messageObj, "created_at", "", false),
					JSONUtil.getString(messageObj, "updated_at", "", false),
					JSONUtil.getString(contactorObj, "email", "", false),
					JSONUtil.getString(contactorObj, "name", "", false),
					JSONUtil.getString(contactorObj, "name_en", "", false),
					JSONUtil.getString(contactorObj, "photo_1_thumb", "", false),
					JSONUtil.getString(messageObj, "photo_1", "", false), 
					JSONUtil.getString(messageObj, "photo_1_thumb", "", false)};
				
				LogUtil.d("sqlString : " + sqlString);
				
				// Each insert has its own try, so one bad or duplicate message is skipped and the
				// count in res counts only rows that were stored.
				try {
					db.execSQL(sqlString, bindArgs);
					res++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Saved so the next message can fall back to this conversation key.
				msgID = contactID;
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			res = -1;
			e.printStackTrace();
		} finally {
			try {
				if(db != null){
					try {
						db.endTransaction();
					} catch (Exception e) {
						e.printStackTrace();
						// 트랜잭션 종료 실패
						res = -2;
					} finally {
						try {
							db.close();
						} catch (Exception e) {
							e.printStackTrace();
							res = -3;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = -3;
			}
		}
		return res;
	}





	/**
	 *
	 * SQLITE Helper
	 *
	 */

    public JSONArray getEventList_All() {
        // Returns every cached event as JSON rows with a ROW_NUMBER field added; an error yields
        // the rows read so far.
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
                while (cursor.moveToNext()) {
                    JSONObject object = new JSONObject();
                    try {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String columnName = cursor.getColumnName(i);
                            // When a column name appears twice in one row, the first value is kept
                            // unless it is null or empty, in which case the later value replaces
                            // it; with select * on one table each name appears once, so every
                            // column is copied as is.
                            if (!object.has(columnName)) {
                                object.put(columnName, cursor.getString(i));
                            } else if (object.has(columnName) && FormatUtil.isNullorEmpty(object.getString(columnName))) {
                                object.remove(columnName);
                                object.put(columnName, cursor.getString(i));
                            }


                        }
                        // ROW_NUMBER counts from 0 in cursor order, and only rows that converted
                        // without error advance it.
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

    public JSONArray getEventList_All_Search(String _name) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {


            // isMy is 1 when the event id is in tblEventMy and 0 otherwise, because the subquery
            // gives NULL when no row matches and ifnull turns that into 0.
            sql = "select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where name like ? or name_en like ?";
            // Wrapping the term in % makes LIKE match it anywhere in name or name_en, so "con"
            // matches any name containing those letters; a null term becomes "%null%". SQLite's
            // LIKE ignores case for ASCII letters.
            String pattern = "%" + _name + "%";
            db = this.getReadableDatabase();
            // The pattern is bound for both placeholders, so quotes or other characters in the
            // term are not read as SQL.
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


            // category_id is compared to a quoted literal; the column's integer affinity turns the
            // literal into a number before comparing.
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

            // stateTypeID 1 selects events starting after today, 2 those running today and any
            // other value those already over. date('now') is the current UTC date as YYYY-MM-DD,
            // and begin_at and end_at are compared to it as text, so the order holds for values
            // stored in that same layout.
            if (stateTypeID == 1) {//開催前
                // Upcoming events are listed soonest first; the running and finished lists below
                // are sorted by begin_at descending, newest first.
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where category_id = '%s' and begin_at >  date('now') order by begin_at asc", category_id);
            }
            else if (stateTypeID == 2) {//開催中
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

    /**
     * Same three state filters and isMy flag as getEventList, but selecting on app_admin_id
     * instead of category_id.
     */
    public JSONArray getAppEventList(int app_admin_id,int stateTypeID) {
        JSONArray array = new JSONArray();
        Log.i("dbhelper getEventList app_admin_id", ""+app_admin_id);
        Log.i("dbhelper getEventList stateTypeID", ""+stateTypeID);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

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

    /**
     * Uses datetime('now'), the current UTC date and time as text, so the state split covers every
     * category and also takes the time of day into account when stored values carry it.
     */
    public JSONArray getEventAllList(int stateTypeID) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {

            if (stateTypeID == 1) {//開催前
                sql = String.format("select *  , ifnull((select 1 from tblEventMy M where M.id = E.id), 0) as isMy from tblEvent E where begin_at >  datetime('now') order by begin_at asc");
            }
            else if (stateTypeID == 2) {//開催中
                // BETWEEN includes both ends, so an event whose begin_at or end_at equals the
                // current text timestamp counts as running.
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

    /**
     * One row per category_id with counts as the number of events and num_user as the sum of their
     * num_user values; SQLite's sum gives NULL when every value in a group is NULL.
     */
    public JSONArray getEventGroupByCount() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String sql = "";
        try {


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

            // The conversations keyed on the user's own number are removed before the summary is
            // built; deleteMessage_My opens and closes its own handle, so it runs before this
            // method opens one.
            int userNumber = SPUtil.getInstance().getUserNumber(getContext());
            deleteMessage_My(userNumber);

                // For each conversation key the subquery picks the highest server id, and the join
                // keeps that row as the conversation's latest message. newCount counts messages in
                // that conversation received by the user and still unread, blocked keys are left
                // out, and conversations are sorted by updated_at newest first.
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
                        // Every summary row is logged, so message contents appear in the debug
                        // log.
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


	/**
	 * Android SQLite Helper Class
	 * @see SQLiteDatabase
	 * @see SQLiteOpenHelper
	 */

    public synchronized void updateMessageRead(int messageId) {
        SQLiteDatabase db = null;
        
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            
            // Matches on the server message id, so exactly one row at most is marked read.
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
    
    /**
     * Returns the messages of one conversation, keyed by the other party's id, in server id order,
     * each with a 0-based ROW_NUMBER.
     */
    public JSONArray getMessageList(int messageId) {
        JSONArray result = new JSONArray();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            // The number is written as a quoted literal and converted back to an integer through
            // message_id's integer affinity before comparing.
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
    
    /**
     * Returns every cached message across all conversations in server id order.
     */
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
    
    
    /**
     * Counts messages sent to the signed-in user that are unread, leaving out conversations whose
     * key is in tblUserBlock; returns 0 if the query fails.
     */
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
                // count(*) gives exactly one row, so the loop runs once.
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
    
    

	/**
	 * tblSchedule has no UNIQUE constraint; insert() keeps one row per event_id and id by looking
	 * up an existing row before writing. insert_dt marks the batch a row came from, and
	 * is_my_schedule and alarm_time are set to 0 on first insert and left alone by updates.
	 */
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
        // Stored as HH:mm text; insert() pads single-digit hours so that sorting by begin_at as
        // text follows clock order.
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

	/**
	 * Writes a list of schedules for one event in one transaction and returns 1, or 0 when json is
	 * null or something fails. With isDeleteOld, the event's rows not touched by this batch are
	 * deleted, so the table mirrors the list: stored ids 1, 2, 3 and a list of 2, 3, 4 update 2
	 * and 3, insert 4 and delete 1. An empty list with isDeleteOld removes all of the event's
	 * schedules.
	 */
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
            
            // One timestamp for the whole batch, so every row written or updated in this call
            // carries the same insert_dt and the prune below can tell them apart from older rows.
            String insert_dt = String.valueOf(System.currentTimeMillis());
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = JSONUtil.getJSONObject(json, i);
                insert(db, obj, eventId, insert_dt);
            }
            
            if (isDeleteOld) {
                StringBuilder sb = new StringBuilder();
                // insert_dt is a TEXT column holding the same millisecond string, so the quoted
                // comparison matches the rows of this batch exactly.
                sb.append("insert_dt != '").append(insert_dt).append("'");
                sb.append(" AND event_id=").append(eventId);

                long delCount = db.delete("tblSchedule", sb.toString(), null);
                LogUtil.d("DBHelper insSchdule", "delete : " + delCount);
            }
            // Reached only after every insert and the prune succeeded, so a failure part way
            // leaves the table as it was before the call.
            db.setTransactionSuccessful();            
        }catch (Exception e) {
            // the transaction is rolled back in finally, and the failure returns 0
            LogUtil.w(e);
            return 0;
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


	/**
	 * Writes or updates a single schedule for the event without pruning other rows; returns 0 for
	 * a null or empty object or on failure, otherwise 1.
	 */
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
            // the transaction is rolled back in finally, and the failure returns 0
            LogUtil.w(e);
            return 0;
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

	
	/**
	 * Updates the row with this event and schedule id if one exists, or inserts a new one. A
	 * failed lookup is swallowed and treated as no row found, so the schedule is inserted.
	 */
	private void insert(SQLiteDatabase pSqLiteDatabase, JSONObject pJsonObject, int pEventID, String pInsertDt) throws Exception{
		// The server schedule id, used both for the lookup and, on insert, as the stored id.
		int pID = JSONUtil.getInteger(pJsonObject, "id");   
		int _Id=-1;
		
		Cursor cs = null;
		try{
			String sql = ""; 
			String tableName = "tblSchedule"; 
			String[] columns = new String[] {"_ID"};  
			sql = "event_id="+pEventID+" AND id="+pID; 
			 
			cs = pSqLiteDatabase.query(tableName, columns, sql, null, null, null, null);
			// If more than one row matches, the first row's local _ID is taken and only that row
			// is updated.
			if(cs.getCount()>0){
				cs.moveToFirst();
				_Id = cs.getInt(0);
			}
			
		}catch(Exception e){ 
		} finally{
			if(cs!=null){
				cs.close();
			}
		} 
		
		ContentValues row = new ContentValues();
		
		row.put("name",  JSONUtil.getString(pJsonObject, "name", "", false)); 
		row.put("name_en", JSONUtil.getString(pJsonObject, "name_en", "", false)); 
		row.put("location", JSONUtil.getString(pJsonObject, "location", "", false)); 
		row.put("location_en", JSONUtil.getString(pJsonObject, "location_en", "", false)); 
		row.put("desc", JSONUtil.getString(pJsonObject, "desc", "", false)); 
		row.put("desc_en", JSONUtil.getString(pJsonObject, "desc_en", "", false)); 
		row.put("date", JSONUtil.getString(pJsonObject, "date", "", false)); 
		
		String begin_at = JSONUtil.getString(pJsonObject, "begin_at", "", false); 
		String end_at = JSONUtil.getString(pJsonObject, "end_at", "", false); 
		 
		// A missing start becomes 00:00 and a missing end 24:00, so a schedule without times spans
		// the whole day.
		if(FormatUtil.isNullorEmpty(begin_at)){
			begin_at="00:00";
		}
		
		if(FormatUtil.isNullorEmpty(end_at)){
			end_at="24:00";
		}
		
		// Pads a four-character time such as 9:30 to 09:30 so text sorting by begin_at matches
		// clock order; five-character values pass unchanged and other lengths are stored as given.
		if(begin_at.length()==4){
			begin_at="0"+begin_at;
		}
		
		if(end_at.length()==4){
			end_at="0"+end_at;
		}
		
		row.put("begin_at", begin_at); 
		row.put("end_at", end_at); 
		 
		row.put("speakers", JSONUtil.getString(pJsonObject, "speakers", "", false));

        row.put("documents", JSONUtil.getString(pJsonObject, "documents", "", false));
        row.put("links", JSONUtil.getString(pJsonObject, "links", "", false));

		row.put("photo_1", JSONUtil.getString(pJsonObject, "photo_1", "", false)); 
		row.put("photo_1_thumb", JSONUtil.getString(pJsonObject, "photo_1_thumb", "", false)); 
		 
		// A missing parent_schedule or enabled defaults to "0", which the INT column stores as 0.
		row.put("parent_schedule", JSONUtil.getString(pJsonObject, "parent_schedule", "0", false));
		row.put("enabled", JSONUtil.getString(pJsonObject, "enabled", "0", false)); 
		
		// Refreshed on update as well, which marks the row as part of the current batch and keeps
		// it from being pruned in addSchedule.
		row.put("insert_dt", pInsertDt); 
		
		// Only new rows get id, event_id and zeroed is_my_schedule and alarm_time, so an update
		// keeps the user's choices for that schedule.
		if(_Id<=0){
			
			row.put("id", pID);
			row.put("event_id", pEventID);
			
			row.put("is_my_schedule", 0);  
			row.put("alarm_time",0);
			 
			long nRowId = pSqLiteDatabase.insert("tblSchedule", null, row); 
			LogUtil.d("DBHelper insSchdule", "insert : "+nRowId); 
			
		} else {
			// Updates by the local _ID found above, so only that one row changes.
			long nRowId =  pSqLiteDatabase.update("tblSchedule", row,  "_ID="+_Id, null); 
			LogUtil.d("DBHelper insSchdule", "update : "+nRowId);
		} 
	}
	
	
	/**
	 * Empties tblSchedule in one transaction; errors are only printed.
	 */
	private void deleteSchedule(){ 
		LogUtil.d("DBHelper deleteSchdule", "start");
		SQLiteDatabase db=null;
		try{
			db=getWritableDatabase();
			db.beginTransaction(); 
			StringBuilder sb = new StringBuilder(); 
			sb.append("delete from tblSchedule ");
			db.execSQL(sb.toString());
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{ 
			if (db != null) {
				try{
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try{
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} 
		LogUtil.d("DBHelper deleteSchdule", "end");
	}
	
	
	/* schedule 기본정보, group by date */ 
	public JSONArray getScheduleList_GroupByDate(int pEventId)
	{
		LogUtil.d("DBHelper getScheduleGroupByDate", "start");
		JSONArray returnJsonArray = new JSONArray();

        Cursor cursor = null; 

        SQLiteDatabase db=null;
        
        String sql = "";
        try{


			// One row per distinct date of the event, with counts as the number of schedules on
			// that date.
			sql = "select date, count(*) as counts from tblSchedule where  event_id="+pEventId +"  group by date order by begin_at";
			LogUtil.d("DBHelper getScheduleGroupByDate", "sql : "+sql);
            db = getReadableDatabase(); 
            cursor = db.rawQuery(sql, null);
            if( cursor != null ) 
            { 
               int fieldCount = cursor.getColumnCount();
               while(cursor.moveToNext())
               {
                  JSONObject jRow = new JSONObject();
                  try{
                     for( int i = 0; i < fieldCount; i++ ) 
                     {

                        JSONUtil.put(jRow, cursor.getColumnName(i), cursor.getString(i));
                     }
                     returnJsonArray.put( jRow );
                  }
                  catch( Exception e ) 
                  {
                     LogUtil.w(e);
                  }
               }
            }

         } 
         catch (Exception e) 
         {
            e.printStackTrace();
         }
         finally  // 사용한 cursor, db객체를 close
         {
            if(cursor!=null)
            {
               cursor.close();
            }
            if(db!=null)
            {
               db.close();
            }
         }

		LogUtil.d("DBHelper getScheduleGroupByDate", returnJsonArray.toString());
		LogUtil.d("DBHelper getScheduleGroupByDate", "end");

         return returnJsonArray;
	}


	/* 날짜별 schedule 목록 */
	public JSONArray getScheduleList_Date(int pEventId, String pSelectDate)
	{
		LogUtil.d("DBHelper getScheduleList_Date", "start");
		JSONArray returnJsonArray = new JSONArray();

        Cursor cursor = null; 

        SQLiteDatabase db=null;
        
        String sql = "";
        try{
        	
        	// The event id is concatenated as a number while the date is bound as a parameter, so
        	// the date string is matched as given.
        	sql = "select * from tblSchedule where event_id="+pEventId +" AND date=? "; 
			// Sorting by begin_at as text gives clock order because insert() stores times as
			// HH:mm.
			sql+=" order by begin_at";

            LogUtil.d("DBHelper getScheduleList_Date", "sql : "+sql);
            db = getReadableDatabase(); 
            cursor = db.rawQuery(sql, new String[] { pSelectDate });
            if( cursor != null ) 
            { 
               int fieldCount = cursor.getColumnCount();
               while(cursor.moveToNext())
               {
                  JSONObject jRow = new JSONObject();
                  try{
                     for( int i = 0; i < fieldCount; i++ ) 
                     {

                        JSONUtil.put(jRow, cursor.getColumnName(i), cursor.getString(i));
                     }
                     returnJsonArray.put( jRow );
                  }
                  catch( Exception e ) 
                  {
                     LogUtil.w(e);
                  }
               }
            }

         } 
         catch (Exception e) 
         {
            e.printStackTrace();
         }
         finally  // 사용한 cursor, db객체를 close
         {
            if(cursor!=null)
            {
               cursor.close();
            }
            if(db!=null)
            {
               db.close();
            }
         }

		LogUtil.d("DBHelper getScheduleList_Date", returnJsonArray.toString());
		LogUtil.d("DBHelper getScheduleList_Date", "end");

         return returnJsonArray;
	} 





	/* 날짜별, parent_schedule 별 schedule 목록 */
	public JSONArray getScheduleParentZeroList_Date(int pEventId, String pParentZero, String pSelectDate)
	{
		LogUtil.d("DBHelper getScheduleParentZeroList_Date", "start");
		JSONArray returnJsonArray = new JSONArray();

        Cursor cursor = null; 

        SQLiteDatabase db=null;
        
        String sql = "";
        try{
        	
        	// pParentZero is bound as a string; parent_schedule's integer affinity converts
        	// numeric text such as "0" before comparing, so "0" selects the schedules that have no
        	// parent.
        	sql = "select * from tblSchedule where  parent_schedule = ? AND  event_id="+pEventId +" AND date=? "; 
			sql+=" order by begin_at";

            LogUtil.d("DBHelper getScheduleList_Date", "sql : "+sql);
            db = getReadableDatabase(); 
            cursor = db.rawQuery(sql, new String[] { pParentZero, pSelectDate });
            if( cursor != null ) 
            { 
               int fieldCount = cursor.getColumnCount();
               while(cursor.moveToNext())
               {
                  JSONObject jRow = new JSONObject();
                  try{
                     for( int i = 0; i < fieldCount; i++ ) 
                     {

                        JSONUtil.put(jRow, cursor.getColumnName(i), cursor.getString(i));
                     }
                     returnJsonArray.put( jRow );
                  }
                  catch( Exception e ) 
                  {
                     LogUtil.w(e);
                  }
               }
            }

         } 
         catch (Exception e) 
         {
            e.printStackTrace();
         }
         finally  // 사용한 cursor, db객체를 close
         {
            if(cursor!=null)
            {
               cursor.close();
            }
            if(db!=null)
            {
               db.close();
            }
         }

		LogUtil.d("DBHelper getScheduleList_Date", returnJsonArray.toString());
		LogUtil.d("DBHelper getScheduleList_Date", "end");

         return returnJsonArray;
	} 






	/* schedule 단건 조회 (첫 번째로 읽힌 행) */
	public JSONObject getSchdule_scheduleID(int pEventId, int pScheduleID)
	{
		JSONObject returnJsonObject = new JSONObject();
		
		LogUtil.d("DBHelper getSchdule_scheduleID", "start");

        Cursor cursor = null; 

        SQLiteDatabase db=null;
        
        String sql = "";
        try{
        	
        	// The break in the loop keeps only the first matching row; with no match the returned
        	// object is empty.
        	sql = "select * from tblSchedule where event_id="+pEventId +" AND id='"+ pScheduleID +"'";  

            LogUtil.d("DBHelper getSchdule_scheduleID", "sql : "+sql);
            db = getReadableDatabase(); 
            cursor = db.rawQuery(sql, null);
            if( cursor != null ) 
            { 
               int fieldCount = cursor.getColumnCount();
               

                  while(cursor.moveToNext())
                  { 
	                  
                   try{
                      for( int i = 0; i < fieldCount; i++ ) 
                      {
                    	  JSONUtil.put(returnJsonObject, cursor.getColumnName(i), cursor.getString(i));
                      } 
                      break;
                  }
                  catch( Exception e ) 
                  {
                     LogUtil.w(e);
                  }
               }
            }

         } 
         catch (Exception e) 
         {
            e.printStackTrace();
         }
         finally  // 사용한 cursor, db객체를 close
         {
            if(cursor!=null)
            {
               cursor.close();
            }
            if(db!=null)
            {
               db.close();
            }
         }

		LogUtil.d("DBHelper getSchdule_scheduleID", returnJsonObject.toString());
		LogUtil.d("DBHelper getSchdule_scheduleID", "end");

         return returnJsonObject;
	} 

	
	

	




	

	//is_my_schedule  1 true , 0 false 
	public int updateSchedule_isMySchedule(int pID, int pIsMySchedule)
	{		
		LogUtil.d("DBHelper updateSchedule_isMySchedule", "start");
		 
		int nResult = -1;
		
		SQLiteDatabase db=null; 
        try{ 
             db = getWritableDatabase(); 
             db.beginTransaction();
             ContentValues cv = new ContentValues();
			 // Takes 1 to add the schedule to the user's list and 0 to remove it;
			 // getMyScheduleAlarmList reads the rows set to 1.
			 cv.put("is_my_schedule", pIsMySchedule);
			  
			 nResult = db.update("tblSchedule", cv, "id = "+pID, null);
			 
			 LogUtil.d("DBHelper updateSchedule_isMySchedule", "result : "+nResult);

			 db.setTransactionSuccessful(); 


         } 
         catch (Exception e) 
         {
            e.printStackTrace(); 
         }
         finally 
         {
            
            try{
            	  db.endTransaction();
  		   } catch (Exception e) {
  			  e.printStackTrace();
  		   } finally {
  			  try{
  				  db.close();
  			  } catch (Exception e) {
  				  e.printStackTrace();
  			  }
  		   }
         }

		LogUtil.d("DBHelper updateSchedule_isMySchedule", "end");

		
		return nResult;
	} 



    // 유저 메모 삭제
    // 반환값 1: 성공, -1: 실패, -2: 트랜잭션 종료 실패, -3: DB 닫기 실패
    public int deleteUserMemo(int userId) {
        int errorCode = 1;

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            String sqlString;

            db.beginTransaction();

            // userId is matched against user_id as a quoted string literal, so SQLite compares
            // by the column's affinity rather than by integer.
            sqlString = String.format("delete from tblUserMemo where user_id = '%s'", userId);
            LogUtil.d("sqlString : " + sqlString);
            try {
                // An error from the delete is ignored, so the transaction still commits and the
                // result stays 1.
                db.execSQL(sqlString);
            } catch (Exception e) {

            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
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

        return errorCode;
    }

    // 자녀 스케줄 개수
    public int getChildScheduleCount(int parentScheduleId) {
        SQLiteDatabase db = null;

        Cursor cursor = null;

        int getCount = 0;

        try {
            try {

                String selectStr = "select count(*) as counts from tblSchedule where parent_schedule = " + parentScheduleId;


                db = getReadableDatabase();
                cursor = db.rawQuery(selectStr, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            // count(*) gives a single row, so this is read once.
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


            if (db != null) {
                db.close();
            }

        }

        return getCount;
    }


	/* 내 일정 (is_my_schedule = 1) 목록, 알람 등록/취소에 쓴다 */
	public JSONArray getMyScheduleAlarmList() {
		JSONArray returnJsonArray = new JSONArray();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// The bound "1" is converted by is_my_schedule's integer affinity, so the rows stored
			// with 1 match.
			cursor = db.rawQuery("select * from tblSchedule where is_my_schedule = ? ", new String[] { "1" });
			while (cursor.moveToNext()) {
				JSONObject jRow = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					JSONUtil.put(jRow, cursor.getColumnName(i), cursor.getString(i));
				}
				returnJsonArray.put(jRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return returnJsonArray;
	}

	/* 일정의 알람 시간 (시작 몇 분 전), 없으면 0 */
	public int getScheduleAlarm(int schedule_id) {
		int alarm_time = 0;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery("select alarm_time from tblSchedule where id = ? ", new String[] { String.valueOf(schedule_id) });
			if (cursor.moveToFirst()) {
				alarm_time = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return alarm_time;
	}

	/**
	 * start ("yyyy-MM-dd HH:mm:00") 에서 minutes 분 앞의 시각을 "yyyyMMddHHmm" 으로.
	 * SQLite 가 읽지 못하는 start (예: 한 자리 시) 는 "".
	 */
	public String getAlarmTimeTrans(String start, int minutes) {
		String result = "";
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// SQLite does the date arithmetic: the second argument is a modifier such as "-15
			// minutes", so a start whose clock part is 10:00 gives a result ending in 0945. A
			// start SQLite cannot parse makes strftime return NULL, which leaves the result as "".
			cursor = db.rawQuery("select strftime('%Y%m%d%H%M', ?, ?)", new String[] { start, "-" + minutes + " minutes" });
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				result = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return result;
	}

    // 배너 데이터 추가
    public int insertEventBannerList(JSONArray jsonArray) {
        // Replaces every cached banner with those in the "banners" arrays of the given event
        // objects; a null or empty array returns 0 and leaves the table alone.
        int errorCode = 1;
        if (jsonArray == null || jsonArray.length() < 1) {
            return 0;
        }

        // Runs before this method opens its handle, since deleteEventBanner closes the shared
        // handle.
        deleteEventBanner();
        SQLiteDatabase db = null;

        Log.i("insertEventBannerList json", jsonArray.toString());

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jObject = JSONUtil.getJSONObject(jsonArray, i);

            JSONArray banners = JSONUtil.getJSONArray(jObject, "banners");

            // One transaction per event object, so a failure in one event rolls back only that
            // event's banners.
            try {
                db = getWritableDatabase();
                String sqlString;
                db.beginTransaction();

                for (int j = 0; j < banners.length(); j++) {
                    final JSONObject item = JSONUtil.getJSONObject(banners, j);


                    sqlString = "insert into tblEventBanner " +
                                    " (id, event_id, module_id, order_no, banner, href) " +
                                    " values(?, ?, ?, ?, ?, ?)\t";
                    // As with modules, the JSON key "order" feeds order_no and missing keys are
                    // bound as "".
                    Object[] bindArgs = new Object[] {
                            JSONUtil.getString(item, "id", "", false),
                            JSONUtil.getString(item, "event_id", "", false),
                            JSONUtil.getString(item, "module_id", "", false),
                            JSONUtil.getString(item, "order", "", false),
                            JSONUtil.getString(item, "banner", "", false),
                            JSONUtil.getString(item, "href", "", false)
                    };
                    LogUtil.d("insertEventBannerList sqlString j + " + j + " : " + sqlString);

                    // A failed insert, such as a duplicate id, is logged and skipped; the rest of
                    // that event's banners are still committed.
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
                // Once set, a negative code stays, since later events that succeed do not reset
                // it.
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

        // Empties tblEventBanner in one transaction; an error is only printed.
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
                // Returns the event's banners sorted by order_no, each with a 0-based ROW_NUMBER;
                // an error yields the rows read so far.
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
                                if (!item.has(key)) { // item에 키가 없으면, 추가
                                    item.put(key, cursor.getString(i));
                                } else if (item.has(key) && FormatUtil.isNullorEmpty(item.getString(key))) { // 이미 있는 키의 값이 비어 있으면 삭제하고 새로 추가
                                    item.remove(key);
                                    item.put(key, cursor.getString(i));
                                }

                            }

                            // ROW_NUMBER rises only for rows added to the array, so the numbers
                            // stay continuous even when a row fails to convert.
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
