/*
 * Gives a web layer access to SQLite database files kept as <name>.sqlite in the app's own
 * databases directory. execute runs executeInternal, which branches on params[0] to open, drop or
 * run SQL, and maps any thrown exception to an error callback carrying its message. Callbacks use
 * code 0 for success and 1 for failure. Each operation opens and closes its own SQLiteDatabase, so
 * no connection is held between calls. openDatabase must run before the first executeSql on a new
 * name, because only checkDatabase seeds the file from the bundled asset.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class database extends AbstractPlugin {
	@Override
	public void execute(String[] params){
    	if(params == null || params.length < 1) {
    		super.callbackWithMessage(1, "ArgumentError");
    		return;
    	}
    	try {
    		executeInternal(params);
    	}
    	catch(Exception e) {
    		super.callbackWithMessage(1, e.getMessage());
    	}
	}
	
    /**
     * A missing params[1] or params[2] throws ArrayIndexOutOfBoundsException, and an unsafe name
     * makes getDatabasePath throw IllegalArgumentException; execute turns both into an error
     * callback.
     */
    public void executeInternal(String[] params) {
    	
    	if("openDatabase".equals(params[0])) {
    		SQLiteDatabase db = null;
			try {
				String name = params[1];
				// checkDatabase swallows its own failures. If no file results, getDataBase then
				// throws, because OPEN_READWRITE does not create a database, and this branch
				// reports the failure.
				checkDatabase(name);
				db = getDataBase(name);
				
			} catch (Exception e) {
				e.printStackTrace();
				callbackWithMessage(1, "openDatabase Error");
				return;
			}
			// The connection is opened only to prove the file can be opened, and it is closed
			// right away.
			if(db != null)
				db.close();
    	}
    	else if("dropDatabase".equals(params[0])) {
    		String path = getDatabasePath(params[1]);
    		// This counts as failure only when delete fails and the file is still there, so
    		// dropping a name that does not exist still succeeds.
    		if(!new File(path).delete() && new File(path).exists()) {
    			callbackWithMessage(1, "dropDatabase Error");
    			return;
    		}
    	}
    	else if("executeSql".equals(params[0])) {
    		SQLiteDatabase db = null;
    		Cursor cursor = null;
    		SQLiteStatement stmt = null;
    		
    		try {
	    		String name = params[1];
	    		String sql = params[2];
	    		
	    		// params[3] must be a JSON array of strings, for example ["5","abc"]. The values
	    		// bind to the ? placeholders in order.
	    		String []sql_params = new GsonBuilder().create().fromJson(params[3], String[].class);
	    		
	    		Log.i("databas " ,"params -> "+sql_params);
	    		
	    		db = getDataBase(name);
	    		Map<String, Object> res = new HashMap<String, Object>();
	    		// Only SQL whose uppercased text starts with SELECT takes the query path. Anything
	    		// else, including text with leading whitespace, is run as an update statement.
	    		if(sql.toUpperCase().startsWith("SELECT")) {
	    			cursor = db.rawQuery(sql, sql_params);
	    			final int count = cursor.getColumnCount();
	    			List<String> column = new ArrayList<String>();
	    			
	    			
	    			for(int i =0; i < count; i++) {
	    				column.add(cursor.getColumnName(i));
	    			}
	    			
	    			List<LinkedHashMap<String,Object>> rows = new ArrayList<LinkedHashMap<String, Object>>();
	    			while(cursor.moveToNext()) {
	    				// A LinkedHashMap keeps columns in cursor order. If two columns share a
	    				// name, the later value replaces the earlier one under that key.
	    				LinkedHashMap<String,Object> item = new LinkedHashMap<String,Object>();
	    				rows.add(item);
	    				
	    				for(int i =0; i < count; i++) {
	    					switch(cursor.getType(i)) {
	    					case Cursor.FIELD_TYPE_INTEGER:		item.put(column.get(i), cursor.getLong(i));			break;
	    					case Cursor.FIELD_TYPE_STRING:		item.put(column.get(i), cursor.getString(i));		break;
	    					case Cursor.FIELD_TYPE_FLOAT:		item.put(column.get(i), cursor.getDouble(i));		break;
	    					case Cursor.FIELD_TYPE_BLOB:		item.put(column.get(i), cursor.getBlob(i));			break;
	    					case Cursor.FIELD_TYPE_NULL:		item.put(column.get(i), null);						break;
	    					// For an unrecognised type the column key is left out of the row
	    					// entirely.
	    					default:		
	    					}
	    					
	    				}
	    			}
	    			// For queries, rowsAffected holds the number of rows returned. For example, 3
	    			// matching rows give rowsAffected 3 and a rows list of length 3.
	    			res.put("rowsAffected", rows.size());
	    			res.put("rows", rows);
	    			
	    		}
	    		else {
	    			stmt = db.compileStatement(sql);
	    			stmt.bindAllArgsAsStrings(sql_params);
	    			int updated = stmt.executeUpdateDelete();
	    			res.put("rowsAffected", updated);
	    		}
    			callbackWithObject(0, res);
    		} catch (Exception e) {
				e.printStackTrace();
				callbackWithMessage(1, "openDatabase Error");
			}
    		finally {
    			if(cursor != null) 	cursor.close();
    			if(stmt != null)	stmt.close();
    			if(db != null) 		db.close();
    		}
    		// Returning here skips the shared success callback below, so executeSql sends only one
    		// reply.
    		return;
    	}
		// openDatabase, dropDatabase and any unrecognised command all end here with an empty
		// success message.
		callbackWithMessage(0, "");
    }

	/**
	 * The name is appended to the databases directory and checked through canonical paths. For
	 * example, "../databases2/x" resolves to /data/data/<pkg>/databases2/x.sqlite. That would pass
	 * a plain prefix test against ".../databases", but it fails here because the base gets a
	 * trailing separator.
	 */
	private String getDatabasePath(String name) {
		File base = new File(String.format("/data/data/%s/databases", getContext().getPackageName()));
		File file = new File(base, name + ".sqlite");
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if(!file.getCanonicalPath().startsWith(basePath))
				throw new IllegalArgumentException("Invalid database name");
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid database name");
		}
        return String.format("/data/data/%s/databases/%s.sqlite",getContext().getPackageName(), name);
    }
	private SQLiteDatabase getDataBase(String name) {
		 return SQLiteDatabase.openDatabase(getDatabasePath(name), null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * If the file is absent, the parent directories are created and a copy is made from the
	 * assets. If it exists, it is only marked writable. All errors are ignored.
	 */
	private void checkDatabase(String name) {
		String path = getDatabasePath(name);
		Log.i("database", path);
		
		try {
		    File file = new File(path);
		    
		    if (!file.exists()) {
		    	Log.i("database", "creating a new database");
		    	file.getParentFile().mkdirs();
		    	copyDatabaseFileFromAssets(name);
		    }
		    else {
		    	Log.i("database", "existing database");
		    	file.setWritable(true);
		    }
		} catch (Exception e) {
		}
	}

	

	
	
	/**
	 * Copies the asset app/assets/<name>.sqlite in 4 KB chunks until read returns 0 or -1. Both
	 * streams are closed even on failure.
	 */
	private void copyDatabaseFileFromAssets(String name) {
		int length;
		byte[] buffer = new byte[4096];
		
		InputStream is = null;
    	OutputStream os = null;
    	try {
    		is = getContext().getAssets().open(String.format("app/assets/%s.sqlite", name));
    		os = new FileOutputStream(getDatabasePath(name));
	    	while ((length = is.read(buffer)) > 0) { 
	    		os.write(buffer, 0, length);
	    	}
    	} 
    	catch(Exception e) {
    		e.printStackTrace();
    		new File(getDatabasePath(name)).delete(); // no partial copy stays behind
    	}
    	finally {
    		try {if(os!=null)os.close();} catch (IOException e) {} 
    		try {if(is!=null)is.close();} catch (IOException e) {}
    	}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }
}
