/*
 * Copies a prebuilt SQLite database from the app's assets to a storage location and opens it for
 * subclasses, which query through mSQLiteDatabase. init first calls checkStorage, which sets
 * mDatabasePath to the app's database path, or to external storage when the internal filesystem
 * has no openable database and 8 MiB or less free. If a copy is forced, the version in the default
 * SharedPreferences differs from dbVersion, or the file will not open, init copies the asset,
 * records the version and opens the copy. Otherwise it opens the existing file. Opening tries
 * read-only first and falls back to read-write.
 */
package com.welbelia.moonfacts.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welbelia.moonfacts.MoonFactsApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class DatabaseBase extends SQLiteOpenHelper
{
	/**
	 * Result of checkStorage; NOT_AVAILABLE makes init return false without touching any file.
	 */
	private enum Storage {
		INTERNAL,
		EXTERNAL,
		NOT_AVAILABLE
	};

    private final Context mContext;
    /**
     * Set only by checkStorage, so init must run it before the copy, open and remove methods use
     * this path.
     */
    private String mDatabasePath;
    /**
     * Connection opened by openDataBase and closed by close; package-visible so subclasses can
     * query through it.
     */
    SQLiteDatabase mSQLiteDatabase;
    private final String mDatabaseAssetName;
    private final String mDatabaseName;
	/**
	 * Preference key holding the version of the asset that was last copied successfully; isNew
	 * compares it with dbVersion.
	 */
	private final String prefVersionKey;
    private int dbVersion;
	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes; a location qualifies only with strictly more free space
	 * than this.
	 */
	private final static long FREE_SPACE_REQUIRED = 8 * 1024 * 1024;
	
	/* 
	 * mDatabaseAssetName = Name of database in assets folder
	 * mDatabaseName      = Name of database in database folder
	 */
	DatabaseBase(Context context, String databaseAssetName, String databaseName, String prefVersionKey, int version)
	{
		super(context, databaseName, null, version);
		mContext = context;
		mDatabaseAssetName = databaseAssetName;
		mDatabaseName      = databaseName;
		this.prefVersionKey = prefVersionKey;
		this.dbVersion = version;
    }
	
	/**
	 * Returns true only when a database ended up open; a failed copy or open returns false, and an
	 * IOException during copying is rethrown as an Error.
	 */
	public boolean init(boolean forceCopy)
	{
		boolean success = false;
		
		if (this.checkStorage() != Storage.NOT_AVAILABLE) 
			{
			// Short-circuit order: a forced copy skips both checks, and a version mismatch skips
			// the trial open in checkDataBase.
			if (!forceCopy && !isNew() && this.checkDataBase())
				{
				success = openDataBase();
				}
			else
				{
				try
				{
					success = this.copyDatabase();
					// Closes any earlier connection and the helper before the freshly copied file
					// is opened.
					this.close();
					if (success)
					{
	                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	                    SharedPreferences.Editor editor = prefs.edit();
	                    // The version is stored only after a successful copy, so a failed copy is
	                    // retried on the next init.
	                    editor.putInt(prefVersionKey, dbVersion);
	                    editor.apply();
						success = openDataBase();
					}
				} catch(IOException e) 
					{
	                if (mDatabasePath != null) {
	                    throw new Error("Error (" + e.getMessage() +
	                                    ") copying database to: " + mDatabasePath);
	                } else {
	                    throw new Error("Error (" + e.getMessage() +
	                                    ") copying database");
	                }
	            }
				}
		}
		return success;
	}
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }
    
    /**
     * Only deletes the file; the next init finds nothing to open at mDatabasePath and copies the
     * asset again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Discard the existing database file
    	removeDataBase();
    }
    
    @Override
    public void close()
    {
    	if (mSQLiteDatabase != null)
    		{
    		mSQLiteDatabase.close();
    		}
        super.close();
    }
	
	/**
	 * Streams the asset in 102,400-byte chunks until read returns 0 or -1; the caller flushes and
	 * closes the output stream.
	 */
	private void copyDatabaseFile(String fileName, OutputStream os) throws IOException
	{
		InputStream is = mContext.getAssets().open(fileName);
		byte[] buffer  = new byte[100*1024];
		int length;
		
		while ( (length = is.read(buffer)) > 0 )
		   {
		    os.write(buffer, 0, length);
		   }
	
		is.close();
	}
	
	/**
	 * Returns false when the parent directories cannot be created or createNewFile reports that it
	 * did not create the file.
	 */
	private boolean copyDatabase() throws IOException
	{
		boolean success = true;
		File dbFile = new File(mDatabasePath);
		if (dbFile.exists()) dbFile.delete();
		String dirName = dbFile.getParent();
		File dbDir = new File(dirName);
		if (!dbDir.exists()) success = dbDir.mkdirs();
		if (success && dbFile.createNewFile()) {
		    OutputStream os = new FileOutputStream(dbFile);
		    if (MoonFactsApp.DO_LOG) Log.i("MoonFacts", "copyDataBase: target path = " + mDatabasePath);
			copyDatabaseFile(mDatabaseAssetName, os);
			os.flush();
			os.close();
		} else {
		    Log.e("LunaSolCal", "Failed to copy DB: " + mDatabasePath);
		    success = false;
		}
		return success;
	}
	
    private void removeDataBase()
    {
    	File dbFile = new File(mDatabasePath);
    	if (dbFile.exists()) dbFile.delete();
    }
	
    /**
     * A read-only open failing with SQLiteReadOnlyDatabaseException is retried read-write; any
     * other failure is logged and yields false.
     */
    private boolean openDataBase() throws SQLException 
    { 
    	boolean success = false;
        
   		try
   			{
   			success = openDataBase(SQLiteDatabase.OPEN_READONLY |
   							   	   SQLiteDatabase.NO_LOCALIZED_COLLATORS);
   			}
   		catch(SQLiteReadOnlyDatabaseException e)
   			{
   			try
   				{
       			success = openDataBase(SQLiteDatabase.OPEN_READWRITE |
		  						   	   SQLiteDatabase.NO_LOCALIZED_COLLATORS);
   				}
   			catch (Exception e2)
   				{
   				Log.e("LunaSolCal", "Failed to open read/write database: " + mDatabaseName);
   				Log.e("LunaSolCal", e2.getMessage());
   				}
   			}
   		catch (Exception e)
   			{
   			Log.e("LunaSolCal", "Failed to open read-only database: " + mDatabaseName);
			Log.e("LunaSolCal", e.getMessage());
   			}
   		return success;
    }
    
    private boolean openDataBase(int databaseFlags)
    {
    	mSQLiteDatabase = SQLiteDatabase.openDatabase(mDatabasePath, null, databaseFlags);
    	return mSQLiteDatabase != null;
    }
        
    /**
     * Probes by opening read-only and closing at once; true only when the open succeeded.
     */
    private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;
 
		try
			{
			checkDB = SQLiteDatabase.openDatabase(mDatabasePath, null, SQLiteDatabase.OPEN_READONLY |
																SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			} 
		catch(SQLiteException e)
			{
			//database doesn't exist
			Log.v("db log", "database does't exist");
			}
 
		if(checkDB != null)
			{
			checkDB.close();
			return true;
			}
	 	else
	 		{
	 		return false;
	 		}
	}
    
	/**
	 * Example: no database internally with 5 MiB free, external storage mounted with 100 MiB free
	 * gives EXTERNAL and the path external root + "/" + name. An openable existing file wins
	 * regardless of free space. If external storage is not mounted, the internal path is kept with
	 * NOT_AVAILABLE; if it is mounted but also short of space, the path becomes "".
	 */
	private Storage checkStorage()
	{
		File dbFile;
		long freeSpace;
		Storage storage = Storage.NOT_AVAILABLE;
		 
		dbFile = mContext.getDatabasePath(mDatabaseName);
		if (dbFile != null) {
			mDatabasePath = dbFile.getAbsolutePath();
			if (this.checkDataBase()) {
				storage = Storage.INTERNAL;
			} else {
				freeSpace = getFreeSpace(dbFile);
				if (freeSpace > FREE_SPACE_REQUIRED) {
					storage = Storage.INTERNAL;
				} else {
					// Fall back to external storage when internal space is low
					String storageState = Environment.getExternalStorageState();
					boolean bExtPresent = Environment.MEDIA_MOUNTED.equals(storageState);
					if (bExtPresent) {
						dbFile = Environment.getExternalStorageDirectory();
						if (dbFile != null) {
							mDatabasePath = dbFile.getAbsolutePath() +
								 		    "/" + mDatabaseName;
							if (checkDataBase()) {
								storage = Storage.EXTERNAL;
							} else {
								freeSpace = getFreeSpace(new File(mDatabasePath));
								if (freeSpace > FREE_SPACE_REQUIRED) {
									storage = Storage.EXTERNAL;
								} else {
									storage = Storage.NOT_AVAILABLE;
									mDatabasePath = "";
								}
							}
						}
					}
				}
			}
		}
		return storage;
	}
	
	/**
	 * Free bytes = block size × available blocks on the filesystem of the file's parent directory,
	 * e.g. 4096 × 3000 = 12,288,000, which passes the 8 MiB test. If the directory cannot be
	 * created, FREE_SPACE_REQUIRED is returned, which fails the strict test.
	 */
	private long getFreeSpace(File dbFile)
	{
		long freeSpace = FREE_SPACE_REQUIRED;
		String dirName = dbFile.getParent();
		File dbDir = new File(dirName);
		if (dbDir.exists() || dbDir.mkdirs()) {
			StatFs stats = new StatFs(dirName);
			long blockSize, availableBlocks;
			// The long-returning StatFs methods exist from API 18; older releases only have the
			// int versions.
			if (Build.VERSION.SDK_INT >= 18) {
				blockSize = stats.getBlockSizeLong();
				availableBlocks = stats.getAvailableBlocksLong();
			} else {
				blockSize = stats.getBlockSize();
				availableBlocks = stats.getAvailableBlocks();
			}
			freeSpace = blockSize * availableBlocks;
		}
		return freeSpace;
	}

	/**
	 * A missing key reads as 0, so on a first run any nonzero dbVersion counts as new.
	 */
	protected boolean isNew()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getInt(prefVersionKey, 0) != dbVersion;
	}
}
