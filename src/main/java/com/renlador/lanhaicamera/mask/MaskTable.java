/*
 * Keeps a SQLite table named "mask" with one row per downloaded mask: thumbnail path, image path,
 * optional title and info, source mask id and creation time. Each instance opens its own
 * SqliteHelper on the given path and creates the table if it is absent, and callers must call
 * close when done. queryPage returns rows newest first and removes rows whose files are gone from
 * disk. delete removes a row together with its files.
 */
package com.renlador.lanhaicamera.mask;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.renlador.lanhaicamera.MainActivity;
import com.renlador.lanhaicamera.Path;

import database.SqliteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaskTable {

	
	public static String getTableName()
	{
		return "mask";
	}
	
	public static final String ID="id";
	public static final String THUMB="thumb";
	public static final String IMAGE="image";
	public static final String TITLE="title";
	public static final String INFO="info";
	public static final String MASK_ID="maskId";
	public static final String CREATE_TIME = "createTime";
	
	private SqliteHelper mDbHelper;
	public MaskTable(String dbPath)
	{
		mDbHelper = new SqliteHelper(dbPath, null);
		createTable();
	}
	
	private void createTable()
	{
		if (!mDbHelper.isExistTable(getTableName()))
		{
			// createTime has a default, so inserts need not supply it; id is the row key, while
			// maskId holds the caller's mask id.
			String sql = "create table if not exists "+getTableName()+" ("
            	+ID+" integer primary key autoincrement, "
				+THUMB+" varchar(80) not null, "
            	+IMAGE+" varchar(80) not null, "
            	+TITLE+" varchar(50),"
            	+INFO+" text,"
            	+MASK_ID+" integer,"+
            	CREATE_TIME+" timetamp default current_timestamp not null)";
			mDbHelper.execSQL(sql, null);
		}
	}
	
	public long insert(ContentValues values)
	{
		return mDbHelper.insert(getTableName(), values);
	}
	
	/**
	 * Matches on maskId, the caller's id, not on the row key id.
	 */
	public boolean isExist(int maskId)
	{
		return mDbHelper.isExist(getTableName(), MASK_ID +"=?", new String[]{maskId+ ""});
	}
	
	//start 从0开始
	public List<ContentValues> queryPage(int start, int pageSize)
	{
		// With no cursor or no rows this returns null; if every row is pruned it returns an empty
		// list instead.
		List<ContentValues> result = null;
		
		Cursor cursor = mDbHelper.queryPage(getTableName(), new String[]
				{"*"}, null, null,CREATE_TIME+" desc,"+ID+" desc", start,pageSize);
		
		if (cursor != null)
		{
			if (cursor.getCount() <= 0)
			{
				cursor.close();
				return null;
			}
			
			result = new ArrayList<ContentValues>();
			
			cursor.moveToFirst();
			do
			{
				ContentValues values = new ContentValues();
				int numCol = cursor.getColumnIndex(THUMB);
				values.put(THUMB, cursor.getString(numCol));
				numCol = cursor.getColumnIndex(IMAGE);
				values.put(IMAGE, cursor.getString(numCol));
				numCol = cursor.getColumnIndex(ID);
				values.put(ID, cursor.getInt(numCol));
				
				// Rows are kept without a disk check when no save path exists or the thumbnail is
				// marked "localFile:".
				if (Path.getMaskSavePath() == null
						||values.getAsString(THUMB).startsWith("localFile:"))
				{
					result.add(values);
				}
				else
				{
					File thumbFile = new File(values.getAsString(THUMB));
					File imageFile = new File(values.getAsString(IMAGE));
					// If either file is missing, the row and the remaining file are deleted, and
					// continue moves on to the next row, so a page can hold fewer than pageSize
					// entries.
					if (!thumbFile.exists()||!imageFile.exists())
					{
						Log.v(MainActivity.TAG, "检测不到资源id:"+values.getAsInteger(ID));
						mDbHelper.delete(getTableName(), ID+"=?", new String[]{values.getAsString(ID)});
						
						if (thumbFile.exists())
							thumbFile.delete();
						if (imageFile.exists())
							imageFile.delete();
						
						continue;
					}
					else
					{
						result.add(values);
					}
				}
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		return result;
	}
	
	public boolean delete(int id)
	{
		// Reads the row first to learn its file paths before removing it.
		Cursor cursor = mDbHelper.query("select * from "+MaskTable.getTableName()+" where "+MaskTable.ID+"=?"
				, new String[]{id+""});
		
		if (cursor != null)
		{
			if (cursor.getCount() <= 0)
			{
				cursor.close();
				return false;
			}
			
			cursor.moveToFirst();
			
			int numCol = cursor.getColumnIndex(MaskTable.THUMB);
			String thumb = cursor.getString(numCol);
			numCol = cursor.getColumnIndex(MaskTable.IMAGE);
			String image = cursor.getString(numCol);
			cursor.close();
			
			if (Path.getMaskSavePath()!=null)
			{
				File file = new File(thumb);
				if (file.exists())
				{
					file.delete();
				}
				
				File file2= new File(image);
				if (file2.exists())
				{
					file2.delete();
				}
			}
		}
		
		// Returns true only if a row was actually removed.
		return mDbHelper.delete(getTableName(), ID +"=?", new String[] { id + "" }) > 0;
	}
	
	public int queryCount()
	{
		return mDbHelper.queryCount(getTableName(), null, null);
	}
	
	public void close()
	{
		mDbHelper.close();
	}
}
