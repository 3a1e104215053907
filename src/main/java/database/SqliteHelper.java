/*
 * Thin wrapper over one SQLiteDatabase, opened in the constructor and held until close, so close
 * must come last. Counting, existence checks and paging are built on DatabaseUtils and rawQuery
 * over that single connection.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * Opens or creates the database file at a path. Values always travel as bound arguments.
 */
public class SqliteHelper {
	private SQLiteDatabase mDb;

	public SqliteHelper(String dbPath, SQLiteDatabase.CursorFactory factory) {
		mDb = SQLiteDatabase.openOrCreateDatabase(dbPath, factory);
	}

	public boolean isExistTable(String table) {
		// Counts sqlite_master rows of type table with the given name, so a view or index of that
		// name does not count.
		return DatabaseUtils.longForQuery(mDb, "select count(*) from sqlite_master where type='table' and name=?",
				new String[] { table }) > 0;
	}

	public void execSQL(String sql, Object[] args) {
		// Null args takes the overload without bind values, since the bound form expects an array.
		if (args == null)
			mDb.execSQL(sql);
		else
			mDb.execSQL(sql, args);
	}

	/**
	 * The new row's id, or -1 on failure.
	 */
	public long insert(String table, ContentValues values) {
		return mDb.insert(table, null, values);
	}

	public boolean isExist(String table, String where, String[] args) {
		return queryCount(table, where, args) > 0;
	}

	/**
	 * pageSize rows in orderBy's order, starting at row start (0 is the first).
	 */
	public Cursor queryPage(String table, String[] columns, String selection, String[] selectionArgs, String orderBy,
			int start, int pageSize) {
		String sql = "select " + TextUtils.join(",", columns) + " from " + table;
		if (selection != null)
			sql += " where " + selection;
		if (orderBy != null)
			sql += " order by " + orderBy;
		// Limit comes before offset, so pageSize is bound first: selectionArgs {"a"}, start 20 and
		// pageSize 10 give args {"a", "10", "20"}, the 21st to 30th rows.
		sql += " limit ? offset ?";
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 2];
		for (int i = 0; i < count; i++)
			args[i] = selectionArgs[i];
		args[count] = pageSize + "";
		args[count + 1] = start + "";
		return mDb.rawQuery(sql, args);
	}

	public int delete(String table, String where, String[] args) {
		return mDb.delete(table, where, args);
	}

	public Cursor query(String sql, String[] args) {
		return mDb.rawQuery(sql, args);
	}

	public int queryCount(String table, String selection, String[] args) {
		// A null selection counts every row; the long count is cast to int.
		return (int) DatabaseUtils.queryNumEntries(mDb, table, selection, args);
	}

	public void close() {
		mDb.close();
	}
}
