package com.calledor.wgc2022.util;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each write method opens and closes its own database handle and returns 1 (or a row count) on
 * success, -1 if opening or the transaction setup throws, -2 if ending the transaction fails, -3
 * if closing fails; a later failure code overwrites an earlier one.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * 로그인 된 유저가 차단한 정보를 삭제
	 */
	public int deleteUserBlock(int blockId){
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			String sqlString = String.format("delete from tblUserBlock where id = %s", blockId);
			LogUtil.d("sqlString : "+sqlString);

			// Errors from the statement itself are swallowed, so a missing id still commits and
			// returns 1.
			try {
				db.execSQL(sqlString);
			} catch (Exception e) {}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			res = -1;
			e.printStackTrace();
		} finally {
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
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			// Inserting an id that already exists fails inside the inner catch; the method still
			// returns 1.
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
		SQLiteDatabase db = null;
		int res = 1;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			// The int is quoted as a string literal here, unlike the other deletes; SQLite
			// compares it by the column's type affinity.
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
		SQLiteDatabase db = null;
		int res = 0;
		
		// Null or empty input returns 0 before the existing messages are cleared, so an empty
		// response keeps the old table contents.
		if(messageArray == null || messageArray.length() < 1)
			return 0;
		
		// message list를 받았으면 기존 데이터는 삭제
		deleteMessage();
		
		int myID = SPUtil.getInstance().getUserNumber(getContext());
		
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			int msgID = 0;
			// 내가 보내거나 받은 메시지가 아니면 이전 메시지의 상대방 정보를 그대로 사용
			JSONObject contactorObj = null;
			
			for(int i=0; i<messageArray.length(); i++){
				JSONObject messageObj = JSONUtil.getJSONObject(messageArray, i);
				
				int senderID = JSONUtil.getInteger(messageObj, "sender_id");
				int receiverID = JSONUtil.getInteger(messageObj, "receiver_id");
				
				// A message neither sent nor received by the logged-in user inherits the contact
				// id and contact object of the previous row; if it is the first row, message_id
				// becomes 0 and contactorObj stays null.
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
				// Missing keys fall back to an empty string rather than null for every bound
				// column.
				String contents = JSONUtil.getString(messageObj, "contents", "", false);
				
				sqlString = "insert into tblMessage(id, event_id, message_id, sender_id, receiver_id, contents, " +
					"receiver_read, created_at, updated_at, sender_email, sender_name, sender_name_en, sender_photo_1_thumb, " +
					"message_photo_1, message_photo_1_thumb) " +
					" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\t\t";
				// message_id holds the other party's user id, not the server message id, so all
				// messages with one contact share the same key.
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
				
				try {
					// A failed row is skipped and not counted; the transaction still commits the
					// rows that succeeded, so res is the number of inserted rows, not the array
					// length.
					db.execSQL(sqlString, bindArgs);
					res++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Carried into the next iteration so rows between third parties stay grouped under
				// the last known contact.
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




}
