/*
 * SQLite helper for "data.db" at schema version 2. onCreate builds six tables for a new install
 * and seeds starting rows. onUpgrade adds the focus column to the undo and redo tables of
 * databases created at version 1.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "data.db";
	/**
	 * Raising this runs onUpgrade with the old number; onUpgrade handles only oldVersion < 2.
	 */
	private static final int DB_VERSION = 2;

	public MyDB(Context c) {
	super(c, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table hist_table(_id integer primary key,hist text,hist_v text,ans text,ans_v text);");
		db.execSQL("create table copy_table(_id integer primary key,copy text,view text);");
		db.execSQL("create table undo_table(_id integer primary key,undo text,caller integer,focus text);");
		db.execSQL("create table redo_table(_id integer primary key,redo text,caller integer,focus text);");
		// No primary key here, so the schema does not stop duplicate names.
		db.execSQL("create table variable_table(name text,value text);");
		db.execSQL("create table tab_table(_id integer primary key,type text,title text,form text,ans text,x text,y text);");
		
		// Seeds one copy entry holding the stored form of an expression and its display form.
		db.execSQL("insert into copy_table(copy, view) values ('[(<1+>[sqr(<5>)]<>)/(<2>)]', '(1+√(5))/(2)');");
		
		// Seeds one starting tab; x and y are left null.
		db.execSQL("insert into tab_table(type, title, form, ans) values ('normal', 'new', '<>', '');");
		
		// Seeds the seven variables A to F and M, each with the same starting value.
		db.execSQL("insert into variable_table(name, value) values ('A', '0o1');");
		db.execSQL("insert into variable_table(name, value) values ('B', '0o1');");
		db.execSQL("insert into variable_table(name, value) values ('C', '0o1');");
		db.execSQL("insert into variable_table(name, value) values ('D', '0o1');");
		db.execSQL("insert into variable_table(name, value) values ('E', '0o1');");
		db.execSQL("insert into variable_table(name, value) values ('F', '0o1');");
		db.execSQL("insert into variable_table(name, value) values ('M', '0o1');");
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The new focus column is backfilled with '0', so rows from version 1 have a focus value
		// just like rows written after a fresh install.
		if(oldVersion < 2){
			try{
				
				// If any statement throws, setTransactionSuccessful is never reached and
				// endTransaction rolls back both ALTERs and both UPDATEs.
				db.beginTransaction();
				
				db.execSQL("alter table undo_table add column focus text");
				db.execSQL("update undo_table set focus = '0';");
				
				db.execSQL("alter table redo_table add column focus text");
				db.execSQL("update redo_table set focus = '0';");
				
				db.setTransactionSuccessful();
				
			}finally{
				if(db != null && db.isOpen()){
					db.endTransaction();
				}
			}
		}
	}

}
