package com.calledor.wgc2022.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Upserts one schedule row keyed by (event_id, id): looks up the local _ID first, then updates
	 * that row or inserts a new one. A failed lookup is swallowed and leaves _Id at -1, so it
	 * falls through to an insert.
	 */
	private void insert(SQLiteDatabase pSqLiteDatabase, JSONObject pJsonObject, int pEventID, String pInsertDt) throws Exception{
		int pID = JSONUtil.getInteger(pJsonObject, "id");   
		int _Id=-1;
		
		Cursor cs = null;
		try{
			String sql = ""; 
			String tableName = "tblSchedule"; 
			String[] columns = new String[] {"_ID"};  
			sql = "event_id="+pEventID+" AND id="+pID; 
			 
			cs = pSqLiteDatabase.query(tableName, columns, sql, null, null, null, null);
			// Only the first match is used; if several rows share event_id and id, only that one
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
		 
		// Empty or missing times are widened to the full day, 00:00 to 24:00, so the row still
		// sorts and shows.
		if(FormatUtil.isNullorEmpty(begin_at)){
			begin_at="00:00";
		}
		
		if(FormatUtil.isNullorEmpty(end_at)){
			end_at="24:00";
		}
		
		// Pads a single-digit hour, e.g. "9:30" becomes "09:30", so begin_at sorts as text in time
		// order ("09:30" before "10:00"; "9:30" would sort after).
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
		 
		row.put("parent_schedule", JSONUtil.getString(pJsonObject, "parent_schedule", "0", false));
		row.put("enabled", JSONUtil.getString(pJsonObject, "enabled", "0", false)); 
		
		row.put("insert_dt", pInsertDt); 
		
		// id, event_id, is_my_schedule and alarm_time are written only on insert, so an update
		// from the server keeps the user's saved flag and alarm.
		if(_Id<=0){
			
			row.put("id", pID);
			row.put("event_id", pEventID);
			
			row.put("is_my_schedule", 0);  
			row.put("alarm_time",0);
			 
			long nRowId = pSqLiteDatabase.insert("tblSchedule", null, row); 
			LogUtil.d("DBHelper insSchdule", "insert : "+nRowId); 
			
		} else {
			long nRowId =  pSqLiteDatabase.update("tblSchedule", row,  "_ID="+_Id, null); 
			LogUtil.d("DBHelper insSchdule", "update : "+nRowId);
		} 
	}
	
	
	/**
	 * Removes every schedule row for all events in a single transaction and closes the database
	 * afterwards.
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
				// endTransaction and close each sit in their own try so a failure in one still
				// lets close run.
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


			// One row per date with its row count. Rows are grouped by date, so the order by
			// begin_at sorts the groups by whichever begin_at SQLite picks for each group, not by
			// date itself.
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

                        // Every column is read as a string, so numbers such as is_my_schedule come
                        // back as text, e.g. "1".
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
        	
        	// event_id is an int and is concatenated; the date is bound as an argument, so it must
        	// match the stored text exactly, e.g. the same format that insert saved.
        	sql = "select * from tblSchedule where event_id="+pEventId +" AND date=? "; 
			// begin_at is zero-padded at insert, so this text sort gives time order.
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
        	
        	// pParentZero is compared as text with parent_schedule, which insert stores from a
        	// string defaulting to "0".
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
        	
        	// id is quoted here; SQLite's type affinity still matches it against the id column
        	// written as an integer on insert.
        	sql = "select * from tblSchedule where event_id="+pEventId +" AND id='"+ pScheduleID +"'";  

            LogUtil.d("DBHelper getSchdule_scheduleID", "sql : "+sql);
            db = getReadableDatabase(); 
            cursor = db.rawQuery(sql, null);
            if( cursor != null ) 
            { 
               int fieldCount = cursor.getColumnCount();
               

                  // Copies only the first row into the result and stops. If no row matches, an
                  // empty object is returned, not null.
                  while(cursor.moveToNext())
                  { 
	                  
                   try{
                      for( int i = 0; i < fieldCount; i++ ) 
                      {
                    	  JSONUtil.put(returnJsonObject, cursor.getColumnName(i), cursor.getString(i));
                      } 
                      // The break is inside the try, so if a row throws, the loop moves on and
                      // tries the next row, and fields put before the failure stay in the result.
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
			 cv.put("is_my_schedule", pIsMySchedule);
			  
			 // The filter is on id only, with no event_id, so rows with the same id in different
			 // events all change together.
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
            
            // If getWritableDatabase threw, db is null; endTransaction and close then throw, and
            // those exceptions are caught and printed, so -1 is still returned.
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

}
