/*
 * Stores work orders in one SQLite table and reads them back as WorkOrderList objects. A lazily
 * created singleton opens the database in its constructor, enabling write-ahead logging where
 * supported, and keeps one connection in mDb that every query, insert and update uses. Creation
 * runs the table DDL and then the same version-by-version upgrade loop an existing database goes
 * through. Row readers map columns by position, following the CREATE statement's order rather than
 * the projection arrays.
 */
package org.velridex.newrock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class WorkDBHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "worklist_date";
	public static final String DATABASE_NAME = "worklist.db";
	/**
	 * onCreate upgrades from FIRST_DATABASE_VERSION to this value, so a new database passes
	 * through the same steps as one created at 1000.
	 */
	private static final int DATABASE_VERSION = 1005;
	private static final int FIRST_DATABASE_VERSION = 1000;
	public static WorkDBHelper mInstance = null;
	SQLiteDatabase mDb = null;
	Context mContext = null;
	/**
	 * Lists orderid fifth, while the table stores it second; code that reads rows from SELECT *
	 * uses the table's positions instead.
	 */
	public static final String[] projectionSelect = {
		"_id",
		"sext",
        "rext",
        "receMessage",
        "orderid",
        "name",
        "tel",
        "addr",
        "company",
        "status",
        "host",
        "time",
        "reason",
        };
	
	public static final String[] projectionInsert = {		
        "sext",
        "rext",
        "receMessage",
        "orderid",
        "name",
        "tel",
        "addr",
        "company",
        "status",
        "host",
        "time",
        "reason",
        };
	//描述数据库的结构
	 //_id为sqlite约定的主键字段名
  public static final String ID = "_id";
  public static final String sext = "sext";
  public static final String rext = "rext";
  public static final String receMessage = "receMessage";
  public static final String orderid= "orderid";
  public static final String name = "name";
  public static final String tel = "tel";
  public static final String addr = "addr";
  public static final String company = "company";
  public static final String status = "status";
  public static final String host = "host";
  public static final String time= "time";
  public static final String reason = "reason";
  /**
   * Only _id and orderid get a type; the other columns are declared bare, which SQLite accepts, so
   * they keep values as given. Positions: _id 0, orderid 1, sext 2 on through reason 12.
   */
  public static final String NAME_TABLE_CREATE =
                "create table " + TABLE_NAME + "("
                + ID     + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                orderid +" TEXT NOT NULL,"
                + sext + "," + rext + "," + receMessage +"," +  name +"," + tel +"," + addr + ","
                + company + "," + status + "," + host + ","
                + time + "," + reason + ");";
  public WorkDBHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      // Opening the writable database here runs onCreate or onUpgrade before the constructor
      // returns.
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
    	  getWritableDatabase().enableWriteAheadLogging();
      }
      // With the writable database already open, SQLiteOpenHelper returns that same connection, so
      // mDb can also write.
      mDb=getReadableDatabase();
      mContext = context;
  }  
  
  /**
   * Synchronized so concurrent first calls build one helper; later calls ignore their Context and
   * return the first instance.
   */
  public synchronized static WorkDBHelper getInstance(Context c) {
      if (mInstance == null) 
          mInstance = new WorkDBHelper(c);
      return mInstance;
  }
 
  @Override
  public void onCreate(SQLiteDatabase db) {
      db.execSQL(NAME_TABLE_CREATE);
      onUpgrade(db,FIRST_DATABASE_VERSION,DATABASE_VERSION);
  }
 
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Visits each version after oldVersion up to newVersion in turn; for example 1002 to 1005
      // visits 1003, 1004 and 1005.
      for (int i = oldVersion; i < newVersion; ++i) {
          int nextVersion = i + 1;
          switch (nextVersion) {
            case 1001:
            	break;
            case 1004:
            	break;
            default:
        }
      }
  }
  
  /**
   * All columns, with no filter or ordering, so row order is whatever SQLite returns.
   */
  public Cursor query(){
	  return mDb.query(TABLE_NAME, null, null, null, null, null, null);
  }
  
  
  private void upgradeToVersion1003(SQLiteDatabase db) {
  }
  
  //查询指定host和状态的工单
  public List<WorkOrderList> selectdatahost(String tablename, String hostString, String hoststatus) { 
      List<WorkOrderList> values=new ArrayList<WorkOrderList>(); 
      Cursor cursor=mDb.rawQuery("SELECT * FROM "+tablename+" where "+ host +"=?"+
                                 " and status=?", new String[]{hostString,hoststatus}); 
      if (cursor!=null){ 
          while(cursor.moveToNext()){ 
        	  WorkOrderList r=new WorkOrderList(); 
              // Indexes follow the CREATE order: 1 is orderid, 2 sext, 12 reason. No match yields
              // an empty list.
              r.setSext(cursor.getString(2)); 
              r.setRext(cursor.getString(3)); 
              r.setMessage(cursor.getString(4));
              r.setOrderid(cursor.getString(1));
              r.setName(cursor.getString(5));
              r.setTel(cursor.getString(6));
              r.setAddr(cursor.getString(7));
              r.setCompany(cursor.getString(8));
              r.setStatus(cursor.getString(9));
              r.setHost(cursor.getString(10));
              r.setTime(cursor.getString(11));
              r.setReason(cursor.getString(12));
              values.add(r); 
          } 
      }
      cursor.close(); 
      return values; 
  } 
	
  /**
   * Copies every matching row into the same object, so with duplicate orderids the last row wins,
   * and with none the returned object is fresh with nothing set.
   */
  public WorkOrderList selectdata(String tablename, String orderid) { 
      Cursor cursor=mDb.rawQuery("SELECT * FROM "+tablename+" where "+ "orderid"+ "=?",new String[]{orderid }); 
      WorkOrderList r=new WorkOrderList(); 
      if (cursor!=null){ 
          while(cursor.moveToNext()){  
        	  r.setSext(cursor.getString(2)); 
              r.setRext(cursor.getString(3)); 
              r.setMessage(cursor.getString(4));
              r.setOrderid(cursor.getString(1));
              r.setName(cursor.getString(5));
              r.setTel(cursor.getString(6));
              r.setAddr(cursor.getString(7));
              r.setCompany(cursor.getString(8));
              r.setStatus(cursor.getString(9));
              r.setHost(cursor.getString(10));
              r.setTime(cursor.getString(11));
              r.setReason(cursor.getString(12));
          } 
      }
      cursor.close(); 
      return r; 
  } 

  /**
   * key and data are paired by index, so data must be at least as long as key. The orderid entry
   * becomes the WHERE value and is not itself updated; if it appears twice, the last one is used.
   */
  public void update(String tablename, String[] key, String[] data) {   
	    String orderid = null;
	   	 ContentValues values = new ContentValues();    
	   	 for(int i=0;i<key.length;i++)
	   	 {
	   		 if("orderid".equals(key[i]))
	   		 {
	   			orderid = data[i];
	   		 }
	   		 else
	   		 {
	   			 values.put(key[i], data[i]); 
	   		 }
	   	 }        
        mDb.update(tablename, values, "orderid=?", new String[]{orderid});        
  } 
  
	/**
	 * key and data pair by index. orderid is NOT NULL, so leaving it out makes insert return -1
	 * instead of throwing.
	 */
	public void insert(String tablename, String[] key, String[] data){		   	 
	   	 ContentValues values = new ContentValues(); 	   	 
	   	 // A repeated key keeps its last value; a data array shorter than key throws
	   	 // ArrayIndexOutOfBoundsException.
	   	 for(int i=0;i<key.length;i++)
	   	 {
	   		 values.put(key[i], data[i]);
	   	 }
	    mDb.insert(tablename, null, values);  
	}
}
