/*
 * Creates and versions the app's SQLite database through SQLiteOpenHelper. onCreate builds a diary
 * table and a hunt table, each with an autoincrement integer id and text columns, plus an index on
 * build_date for each and a classify table holding id and name. The constructors differ only in
 * what they default: passing the name alone uses VERSION and no cursor factory. onUpgrade drops
 * the three tables and reruns onCreate, so any version change discards every stored row.
 */
package com.norvoria.MyFishing.dataHandler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBDataHandler extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "diary";
	private static final String TABLE_NAME1 = "hunt";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String FAMILY = "family";
	private static final String IMAGE_PATH = "image_path";
	private static final String BUILD_DATE = "build_date";
	private static final String CONTENT = "content";
	private static final String LAYER = "layer";
	private static final String BGPAPER = "paper";
	private static final String FISH_CLASSIFY = "classify";
	/**
	 * Only these string values reach SQLite, not the field names; for example FISH_TYPE becomes
	 * column fname and FISH_NAME becomes fish_name.
	 */
	private static final String PUBLICSHED = "is_published";
	private static final String FISH_LENGTH = "length";
	private static final String FISH_WEIGHT = "weight";
	private static final String FISH_TYPE = "fname";
	private static final String FISH_NAME = "fish_name";
	private static final String FISHING_ROD = "rod";
	private static final String FISHING_BAIT = "bait";
	private static final String FISHING_LINE = "line";
	private static final String FISHING_WHEEL = "wheel";
	private static final String FISHING_ADDRESS = "address";
	private static final String FISHING_GROUP = "groups";

	 

	/**
	 * Version used by the shortest constructor; a caller passing a higher number makes the helper
	 * call onUpgrade on an existing database.
	 */
	private static final int VERSION = 1;

	public DBDataHandler(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DBDataHandler(Context context, String name, int version) {
		this(context, name, null, version);
	}
	
	public DBDataHandler(Context context, String name) {
		this(context, name, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every diary column except id is text, including build_date, so its index orders by
		// string comparison.
		String sql = "CREATE TABLE "
				+ TABLE_NAME
				+ " ("
				+ ID + " INTEGER primary key autoincrement, " 
				+ TITLE + " text, " 
				+ FAMILY + " text,"  
				+ IMAGE_PATH + " text,"  
				+ BUILD_DATE + " text," 
				+ CONTENT + " text," 
				+ LAYER + " text,"
				+ BGPAPER + " text);";
		    System.out.println("Create Diary: "+ sql);
		String sq = "create index time_index on diary(build_date);";
		
		String sql1 = "CREATE TABLE "
			+ TABLE_NAME1
			+ " ("
			+ ID  + " INTEGER primary key autoincrement, "
			+ TITLE + " text, "
			+ IMAGE_PATH   + " text,"  
		    + BUILD_DATE + " text,"
		    + FAMILY + " text,"
			+ FISH_LENGTH+ " text,"
			+ FISH_WEIGHT + " text,"
			+ FISHING_ROD + " text,"
			+ FISHING_WHEEL + " text,"
			+ FISHING_LINE + " text,"
			+ FISHING_BAIT + " text,"
			+ FISHING_GROUP + " text,"
			+ FISH_NAME + " text," 
			+ FISHING_ADDRESS + " text,"
			+ FISH_CLASSIFY + " text,"
			+ PUBLICSHED + " text,"
			+ FISH_TYPE + " text,"
			+ CONTENT + " text,"
			+ LAYER + " text,"
			+ BGPAPER + " text);";
		    
		String sql2="create table classify(id integer primary key autoincrement,name text);";
							
		String sq1 = "create index time_index1 on hunt(build_date);";
		
		// Each index statement runs after its table exists; the two index names differ because
		// SQLite index names must be unique across the whole database.
		db.execSQL(sql);
		db.execSQL(sq);
		db.execSQL(sql1);
		db.execSQL(sq1);
		db.execSQL(sql2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		String sql = "drop table if exists " + TABLE_NAME;
		String sql1 = "drop table if exists " + TABLE_NAME1;
		db.execSQL(sql);
		db.execSQL(sql1);
		// onCreate recreates the classify table as well
		db.execSQL("drop table if exists classify");
		onCreate(db);
	}

}
