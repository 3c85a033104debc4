/*
 * Keeps the local SQLite store for pushed work orders, received messages and callback records,
 * reached through one lazily built singleton. The constructor opens the database and keeps it in a
 * static handle that every query, insert, update and delete method uses, so getInstance must run
 * before any of them. Schema creation and step-by-step upgrades run during that first open. Each
 * read method returns a live cursor that the caller must close.
 */
package org.velridex.newrock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public class NewWorkDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_FOUR_VERSION = 1004;
	private static final int DATABASE_THREE_VERSION = 1003;
	private static final int FIRST_DATABASE_VERSION = 1000;
	private static final int DATABASE_VERSION = 1002;
	private static final int DATABASE_FIVE_VERSION = 1005;
	public static NewWorkDBHelper mInstance = null;
	public static String DATABASE_NAME = "newworklist.db";
	/**
	 * Shared by all instance methods and null until the constructor has run.
	 */
	private static SQLiteDatabase db = null;
	public static final String ID = "cid";
	public static final String sext = "sext";
	public static final String content = "content";
	public static final String name = "name";
	public static final String tel = "tel";
	public static final String addr = "addr";
	public static final String company = "company";
	public static final String alarmtime = "alarmtime";
	public static final String status = "status";
	public static final String cardFlag = "cardflag";
	public static final String sendTime = "sendtime";
	public static final String reason = "reason";
	public static final String TABLE_NAME = "worklist_date";
	/**
	 * The columns carry no declared type, which SQLite accepts. Their order fixes the positions
	 * selectdata reads: 0 id, 1 cid, 2 sext, 3 content, 4 name, 5 tel, 6 addr, 7 company, 8
	 * alarmTime, 9 status, 10 cardflag, 11 senddate, 12 domain, 13 reason.
	 */
	public static String CREATE_TABLE = "create table worklist_date("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT," + ID + "," + sext + ","
			+ content + "," + name + "," + tel + "," + addr + "," + company
			+ "," + "alarmTime" + "," + status + "," + cardFlag + ","
			+ "senddate" + "," + "domain" + ","
			+ reason + ");";
	
	
	public static String CREATE_MESSAGE_TABLE="create table message_data"
			+"("
			+"id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"visitor TEXT," +
			"mode TEXT," +
			"content TEXT," +
			"path TEXT," +
			"other TEXT," +
			"timestamp TEXT"
			+");";
	//录入呼叫记录SQL语句
	public static String CREATE_CALLBACKRECORDS="create table callbackrecords_data"
			+"("
			+"id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"name TEXT," +
			"number Text," +
			"date TEXT," +
			"other TEXT"
			+")";
	
	public static final String []projectionSelect={ID, sext, content, name, tel, addr, company,
		alarmtime, status, cardFlag,sendTime, reason};

	public static String WORKLIST_TABLE = "create table worklist_data ("
			+ "id int primary key autoincrement," + "cid varchar(40)," + "sext varchar(40)," + "content varchar(40),"
			+ "name varchar(40)," + "tel varchar (40)," + "addr varchar(40)," + "company varchar(40),"
			+ "alarmtime varchar(40)," + "status varchar(40)," + "cardflag varchar (40)," + "sendtime varchar(40),"
			+ "season varchar(40))";

	private Context mContext;

	/**
	 * Synchronized so that concurrent first calls build only one helper. The context passed on
	 * that first call is the one kept, and later contexts are ignored.
	 */
	public static synchronized NewWorkDBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NewWorkDBHelper(context);
		}
		return mInstance;
	}

	/**
	 * Looks up rows by cid and copies values by column position. If several rows match, the last
	 * one read wins; if none match, every field of the returned object stays null.
	 */
	public NewWorkOrderList selectdata(String tablename, String order_id) {
		String sql = "SELECT * FROM " + tablename + " where " + ID + "=?";
		Cursor cursor = db.rawQuery(sql, new String[] { order_id });
		NewWorkOrderList workDB = new NewWorkOrderList();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				workDB.setSext(cursor.getString(2));
				workDB.setId(cursor.getString(1));
				workDB.setContent(cursor.getString(3));
				workDB.setName(cursor.getString(4));
				workDB.setTel(cursor.getString(5));
				workDB.setAddr(cursor.getString(6));
				workDB.setCompany(cursor.getString(7));
				workDB.setStatus(cursor.getString(9));
				workDB.setCardFlag(cursor.getString(10));
				workDB.setAlarmTime(cursor.getString(8));
				workDB.setReason(cursor.getString(13));
				workDB.setSendDate(cursor.getString(11));
				workDB.setDomain(cursor.getString(12));
			}
		}
		cursor.close();
		return workDB;
	}

	public NewWorkDBHelper(Context context) {
		// Version 1005 is the target that onCreate and onUpgrade build toward. Only 1004 and 1005
		// appear as upgrade steps.
		super(context, DATABASE_NAME, null, DATABASE_FIVE_VERSION);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Opening the writable database first runs onCreate or onUpgrade when needed and turns
			// on write-ahead logging. The readable handle fetched next is therefore the same
			// upgraded database, and readers need not block writers.
			this.getWritableDatabase().enableWriteAheadLogging();
		}
		db = getReadableDatabase();
		mContext = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_MESSAGE_TABLE);
		db.execSQL(CREATE_CALLBACKRECORDS);
		// A fresh install gets numberFlag here, so its schema matches a database that went through
		// the 1005 upgrade step.
		db.execSQL("alter table callbackrecords_data add numberFlag TEXT");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The loop visits every version from old to new inclusive. For example, going from 1003 to
		// 1005 hits no case at 1003, creates the message and callback tables at 1004, and then
		// adds numberFlag at 1005.
		for (int version = oldVersion; version <= newVersion; ++version) {
			switch (version) {
			case DATABASE_FOUR_VERSION: {
				// Inside onUpgrade the stored version is still the old one. These guards stop a
				// step from rerunning when the loop starts on the version the database already
				// has; starting from 1004, only the 1005 step runs.
				if (db.getVersion() < DATABASE_FOUR_VERSION) {
					db.execSQL(CREATE_MESSAGE_TABLE);
					db.execSQL(CREATE_CALLBACKRECORDS);
					Log.i("demo upgrade ", "1004");
				}
			}
				break;
				
			case DATABASE_FIVE_VERSION:
				if(db.getVersion()<DATABASE_FIVE_VERSION){
					db.execSQL("alter table callbackrecords_data add numberFlag TEXT");
				}
				break;
		}
	}
	}

	/**
	 * These cursors cover whole tables in stored order, and the caller owns and must close each
	 * one.
	 */
	public Cursor query() {
		return db.query(TABLE_NAME, null, null, null, null, null, null);
	}
	public Cursor queryCallBack(){
		return db.query("callbackrecords_data", null, null, null, null, null, null);
	}

	public Cursor selectMessage() {
		return db.query("message_data", null, null, null, null, null, null);


	}

	public void insert(NewWorkOrderList data) {
		ContentValues values = new ContentValues();
		values.put(ID, data.getId());
		values.put(sext, data.getSext());
		values.put(content, data.getContent());
		values.put(name, data.getName());
		values.put(tel, data.getTel());
		values.put(addr, data.getAddr());
		values.put(company, data.getCompany());
		// SQLite matches column names case-insensitively, so alarmTime and sendDate land in the
		// alarmTime and senddate columns. Status always starts at "0" and reason as an empty
		// string, whatever the passed object holds.
		values.put("alarmTime", data.getAlarmTime());
		values.put(cardFlag, data.getCardFlag());
		values.put("sendDate", data.getSendDate());
		values.put(reason, "");
		values.put(status, "0");
		values.put("domain", data.getDomain());
		db.insert(TABLE_NAME, null, values);
	}

	public void insertMessage(MessageList data)
	{
		ContentValues values= new ContentValues();
		values.put("visitor", data.getVisitor());
		values.put("mode", data.getMode());
		values.put("content", data.getContent());
		values.put("path", data.getPath());
		values.put("timestamp", data.getTimestamp());
		values.put("other", data.getOther());	
		db.insert("message_data", null, values);
		
	}
	/**
	 * Only number, date and numberFlag are written, so name and other stay null in the new row.
	 */
	public void insertCallbackRecords(CallBackRecords data)
	{
		ContentValues values= new ContentValues();
		values.put("number", data.getNumber());
		values.put("date", data.getDate());
		values.put("numberFlag",data.getNumberFlag());
		db.insert("callbackrecords_data", null, values);
		
	}
	
	
	/**
	 * Returns the count of rows whose cid matched, which is 0 when none did.
	 */
	public int update(String cid, String data) {
		ContentValues values = new ContentValues();
		values.put(status, data);
		return db.update(TABLE_NAME, values, ID + "=?", new String[] { cid });
	}

	/**
	 * Has the same effect as update but goes through raw SQL, so no row count comes back.
	 */
	public void setStatus(String cid, String status) {
		String sql = "update worklist_date set status=? where cid = ?";
		db.execSQL(sql, new String[] { status, cid });
		Log.i("ιι--->", "staues update!");
	}

	/**
	 * Stores the reason and forces status "6" in one update, whereas updateReason below changes
	 * the reason alone.
	 */
	public int setReason(String cid, String reason_data) {
		ContentValues values = new ContentValues();
		values.put(reason, reason_data);
		values.put(status, "6");
		return db.update(TABLE_NAME, values, ID + "=?", new String[] { cid });
	}

	public void delete(String cid) {
		String sql = "delete  from worklist_date  where cid = ?";
		db.execSQL(sql, new String[] { cid });
	}
	
	//删除呼叫记录数据
	public void deleteCallback(String cid){
		// Matches on the autoincrement id column, not on cid, despite the parameter name.
		String sql = "delete  from callbackrecords_data  where id = ?";
		db.execSQL(sql, new String[] { cid });
	}
	
	//删除消息数据
	public  void deleteMessage(int cid)
	{
		String sql="delete  from message_data  where id = ?";
		// The int is bound as an Object so SQLite compares it with the integer id column.
		db.execSQL(sql, new Object[] { cid });
	}

	public int updateReason(String cid, String reason_state) {
		ContentValues values = new ContentValues();
		values.put(reason, reason_state);
		return db.update(TABLE_NAME, values, ID + "=?", new String[] { cid });
	}

	/**
	 * The leading wildcard makes this a suffix match, so "5551234" finds a tel stored as
	 * "0105551234". Returns the cardflag of the first match, or an empty string when nothing
	 * matches. Any % or _ inside the argument also acts as a wildcard.
	 */
	public String queryPhoneNumber(String phoneNumber) {
		String sql = "select * from worklist_date where tel like ?";
		Cursor cursor = db.rawQuery(sql, new String[] { "%" + phoneNumber });
		String flag = "";
		if (cursor.moveToNext()) {
			int n = cursor.getColumnIndex(cardFlag);
			flag = cursor.getString(n);
			cursor.close();

		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

}
