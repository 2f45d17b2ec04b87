package com.calledor.wgc2022.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";

	private static final String DB_NAME = "com.calledor.wgc2022.db";
	/**
	 * Raising this number makes onUpgrade wipe every table below on the next open.
	 */
	private static final int    DB_VERSION = 15;

	/**
	 * These values are kept as strings. Nothing in this class refers to them.
	 */
	public static final String MESSAGE_TYPE_INBOX    = "1";
	public static final String MESSAGE_TYPE_SENT     = "2";
	public static final String MESSAGE_TYPE_SENT_TEMP= "3";

	private Context mContext;
	private SQLiteDatabase mSQLiteDatabase;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		setContext(context);

		try {
			// Opening the database here runs onCreate or onUpgrade at construction time. A failure
			// is only logged and leaves mSQLiteDatabase null.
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
		// Errors are only logged, so a failed CREATE can leave the file at DB_VERSION with some
		// tables missing, and later queries on them will fail.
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
		// Every upgrade, from any old version, goes through createDB, which drops and recreates
		// every table, so all locally cached rows are lost and must be fetched again. Data that
		// has to survive a DB_VERSION bump cannot live in these tables unless a real migration
		// replaces this.
		createDB(db);
	}

	/**
	 * Each create_ method drops its own table first, so the order here does not matter and running
	 * this again on a live database wipes it.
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

		sql += "" + "CREATE TABLE IF NOT EXISTS tblEvent ";
		// _ID is a local AUTOINCREMENT key, separate from the server-side id column.
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";
		sql += " \t, admin_id\t\t\tINT";
		sql += " \t, category_id\t\tINT";
		sql += " \t, name\t\t\t\tTEXT";
		sql += " \t, name_en\t\t\tTEXT";
		sql += " \t, location\t\t\tTEXT";
		sql += "\t, location_en\t\tTEXT";
		// DESC is a SQL keyword. It is accepted here as a column name, but a hand-written query
		// may have to quote it.
		sql += "\t, desc\t\t\t\tTEXT";
		sql += " \t, desc_en\t\t\tTEXT";
		// SQLite has no DATE storage class. DATE gives NUMERIC affinity, so a text timestamp that
		// does not look like a number is stored as text.
		sql += " \t, begin_at\t\t\tDATE";
		sql += " \t, end_at\t\t\tDATE";
		sql += " \t, num_user\t\t\tINT";
		// Coordinates are stored as TEXT, so they compare and sort as strings, not numbers.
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
		
        // The server id must be unique. A plain INSERT of a duplicate id fails, while an insert
        // with a conflict strategy of REPLACE swaps in the new row under a new _ID.
        sql += " \t, CONSTRAINT unique_event_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}

	private void create_tblEventMy(SQLiteDatabase db) {
		/**
		 * @param id
		 *            ID
		 */
		db.execSQL("DROP TABLE IF EXISTS tblEventMy ");
		String sql = "";
		sql += "" + "CREATE TABLE IF NOT EXISTS tblEventMy ";
		sql += " (_ID INTEGER PRIMARY KEY AUTOINCREMENT ";

		sql += " \t, id\t\t\t\tINT";

        sql += " \t, CONSTRAINT unique_event_my_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}
	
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
		sql += " \t, order_no\t\t\tINT";
		sql += " \t, properties\t\tTEXT";		
		
        sql += " \t, CONSTRAINT unique_event_module_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}	
	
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
		// event_id is not in the comment above, though the table has this column.
		sql += " \t, event_id\t\t\tINT";
		sql += " \t, message_id\t\tINT";		
		sql += " \t, sender_id\t\t\tINT";
		sql += " \t, receiver_id\t\tINT";
		sql += " \t, contents\t\t\tTEXT";
		sql += " \t, receiver_read\t\tINT";
		sql += "\t, created_at\t\tDATE";
		sql += "\t, updated_at\t\tDATE";
		sql += " \t, sender_email\t\tTEXT";
		sql += " \t, sender_name\t\tTEXT";
		sql += " \t, sender_name_en\t\t\tTEXT";
		sql += " \t, sender_photo_1_thumb\t\tTEXT";
		sql += " \t, message_photo_1\t\tTEXT";
        sql += " \t, message_photo_1_thumb\t\tTEXT";
		
        sql += " \t, CONSTRAINT unique_message_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}
	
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
		
        // The constraint covers id, not user_id, so one user_id may have several memos.
        sql += " \t, CONSTRAINT unique_user_id UNIQUE (id)  ";

		sql += " ) ";

		db.execSQL(sql);
	}			

	/**
	 * Removes every row but keeps the table. The statement runs in a transaction, and it is
	 * committed only if execSQL does not throw.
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
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (db != null) {
				try {
					// endTransaction has to run before close. Without setTransactionSuccessful, it
					// rolls back the delete.
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						// This closes the shared connection from getWritableDatabase, including
						// the one opened in the constructor, so mSQLiteDatabase is closed too.
						// Later calls reopen it through getWritableDatabase.
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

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
	 * Deletes every message row with this message_id, which may be more than one row because
	 * message_id is not unique. The value is an int, so putting it straight into the SQL text
	 * cannot add other SQL.
	 */
	private void deleteMessage_My(int message_id) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			{
				String sql = "";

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
}
