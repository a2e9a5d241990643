package com.welbelia.lunasolcallibrary.eclipse;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base helper class for database managing.
 *
 */
abstract class Database extends SQLiteOpenHelper {

    private static final String TAG = "Database";

    /**
     * DB free space
     */
    private static final long FREE_SPACE_REQUIRED = 8 * 1024 * 1024;

    /**
     * checkStorage reports where the file lives or may be created. The 8 MiB floor above
     * (8,388,608 bytes) is tested with >= for internal storage but with > for external.
     */
    private enum Storage { INTERNAL, EXTERNAL, NOT_AVAILABLE};

    /**
     * Name of file in assets with DB.
     */
    private final String databaseAssetName;

    /**
     * Context.
     */
    final Context mContext;

    /**
     * Database name.
     */
    private final String mDatabaseName;

    /**
     * Database absolute file path.
     */
    private String mDatabasePath;

    /**
     * SQLite database instance.
     */
    SQLiteDatabase mSQLiteDatabase;

    /**
     * Constructor
     *
     * @param context           Context.
     * @param databaseAssetName Name of file in assets with DB.
     * @param databaseName      DB name
     * @param newDBVersion      Updated version of DB needed to detect if DB is created from
     *                          newer version (see {@link Database#onUpgrade(SQLiteDatabase, int, int)}
     */
    Database(Context context, String databaseAssetName, String databaseName, int newDBVersion) {
        super(context, databaseName, null, newDBVersion);
        mContext = context;
        this.databaseAssetName = databaseAssetName;
        mDatabaseName = databaseName;
    }

    /**
     * Checks existence of db in local storage
     * if it does not exist of when isNew is true copies content from one of local assets bases
     *
     * @param forcedCopy true forces create database copy
     * @return <code>true</code> if db created successfully
     */
    boolean init(boolean forcedCopy) {
        // checkStorage must run first because it sets mDatabasePath, which every later file step
        // reads. When no storage qualifies this returns false without touching any file.
        boolean success;

        Storage storageToCreate = checkStorage();
        if (storageToCreate == Storage.NOT_AVAILABLE) {
            success = false;
        } else {
            // Recopy when forced, when the stored version differs, or when the file is missing or
            // zero bytes long.
            if (forcedCopy || isNew() || !checkDataBase()) {
                try {
                    removeDataBase();
                    success = copyDatabase();
                    // Closes any handle left open by an earlier init before the fresh copy is
                    // opened.
                    close();
                    if (success) {
                        // A failed copy is not opened, so success stays false.
                        success = openDataBase();
                    }
                } catch (IOException e) {
                    success = false;
                    // A partly written copy is not left for the next init to open.
                    removeDataBase();
                    Log.e(TAG, "Caught exception copying database: " + e.getMessage());
                }
            } else {
                close();
                success = openDataBase();
            }
        }
        return success;
    }

    /**
     * Closes database
     */
    @Override
    public void close() {
        // This handle comes from SQLiteDatabase.openDatabase, not from the helper, so it has to be
        // closed here as well as through super.close().
        if (mSQLiteDatabase != null) {
            mSQLiteDatabase.close();
        }
        super.close();
    }

    /**
     * Copies asset with db content to local location
     * @param destination Stream the asset content is written to
     * @throws IOException
     */
    private void copyDatabaseFile(String assetFile, OutputStream destination) throws IOException {
        // Copies in 100 KiB chunks until read reports no more bytes. The caller owns destination
        // and closes it.
        InputStream source = mContext.getAssets().open(assetFile);
        try {
            byte[] buffer = new byte[100 * 1024];
            int length;
            while ((length = source.read(buffer)) > 0) {
                destination.write(buffer, 0, length);
            }
        } finally {
            source.close();
        }
    }

    /**
     * Copy data base from inner content storage to application's database directory
     *
     * @return boolean true if database file has been copied
     * @throws IOException
     */
    private boolean copyDatabase() throws IOException {
        boolean exists = true;

        // Returns false without throwing when the directory or the empty file cannot be created.
        // IOException comes only from the stream copy.
        File outDatabaseFile = new File(mDatabasePath);

        if (outDatabaseFile.exists()) {
            // removing existing copy
            outDatabaseFile.delete();
        }
        String path = outDatabaseFile.getParent();
        File dbDir = new File(path);
        if (!dbDir.exists() && !dbDir.mkdirs()) {
            exists = false; // couldn't create that path
        }
        if (!exists || !outDatabaseFile.createNewFile()) {
            exists = false;
            Log.e(TAG, "Failed to create file for database " + mDatabaseName +
                    " to path: " + mDatabasePath );
        } else {
            OutputStream output = new FileOutputStream(outDatabaseFile);
            try {
                copyDatabaseFile(databaseAssetName, output);

                output.flush();
            } finally {
                output.close();
            }
        }

        return exists;
    }

    /**
     * Deletes existing database file
     */
    private void removeDataBase() {
        File outDatabaseFile = new File(mDatabasePath);
        if (outDatabaseFile.exists()) {
            outDatabaseFile.delete();
        }
    }

    /**
     * Opens database for reading, falls back to read/write mode
     *
     * @throws SQLException
     */
    private boolean openDataBase() throws SQLException {
        // Read-only is tried first. Only SQLiteReadOnlyDatabaseException leads to a read/write
        // retry. Any other failure, or a failed retry, is logged and yields false.
        boolean dbOpen = false;

        try {
            dbOpen = openDataBase(SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteReadOnlyDatabaseException roex) {
            try {
                dbOpen = openDataBase(SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open read/write database: " + mDatabaseName);
                Log.e(TAG, e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open read-only database: " + mDatabaseName);
            Log.e(TAG, e.getMessage());
        }
        return dbOpen;
    }

    /**
     * Opens database for read or write
     *
     * @param flags {@SQLiteDatabase#OPEN_READWRITE} or {@SQLiteDatabase#OPEN_READONLY}
     * @return true if the database has been opened
     */
    private boolean openDataBase(int flags) {
        // Open failures arrive as exceptions, which the no-argument overload catches.
        mSQLiteDatabase= SQLiteDatabase.openDatabase(mDatabasePath, null, flags);
        return mSQLiteDatabase != null;
    }

    /**
     * Checks existence of db in local storage
     *
     * @return true if db exists
     */
    private boolean checkDataBase() {
        // A zero-length file counts as absent, so a file that was created but never filled
        // triggers a new copy.
        File dbFile = new File(mDatabasePath);
        return dbFile.exists() && dbFile.length() > 0;
    }

    /**
     * Checks if db is already exists in internal or external files storage
     * and if possible which one of them.
     * @return enum value meaning which storage has the db
     */
    private Storage checkStorage() {
        // Besides choosing storage, this sets mDatabasePath. An existing internal file wins
        // regardless of free space. Otherwise internal storage is used when at least 8 MiB is
        // free, else the root of mounted external storage when more than 8 MiB is free. If
        // external storage is not mounted the result is NOT_AVAILABLE while the internal path
        // stays set. If getDatabasePath returns null the path stays unset.
        Storage currentStorage = Storage.NOT_AVAILABLE;

        File internalDbDir = mContext.getDatabasePath(mDatabaseName);
        if (internalDbDir != null) {
            mDatabasePath = internalDbDir.getAbsolutePath();

            if (checkDataBase()) {
                currentStorage = Storage.INTERNAL;
            } else if (getFreeSpace(internalDbDir) >= FREE_SPACE_REQUIRED) {
                currentStorage = Storage.INTERNAL;
            } else {
                boolean externalStorage = false;
                File externalDbDir = null;
                String dbState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(dbState)) {// checking if it is writable
                    externalStorage = true;
                    externalDbDir = Environment.getExternalStorageDirectory();
                }

                if (externalStorage && (externalDbDir != null)) {                    // try to find DB on ext storage
                    mDatabasePath = externalDbDir.getAbsolutePath() + "/" + mDatabaseName;
                    if (checkDataBase()) {
                        currentStorage = Storage.EXTERNAL;
                    } else if (getFreeSpace(externalDbDir) > FREE_SPACE_REQUIRED){
                        currentStorage = Storage.EXTERNAL;
                    } else {
                        currentStorage = Storage.NOT_AVAILABLE;
                        mDatabasePath = "";
                    }
                }
            }
        }

        return currentStorage;
    }

    /**
     * Returns available free space in bytes
     *
     * @param tempFile File whose parent directory is checked for free space
     * @return Free space in bytes
     */
    @SuppressWarnings("deprecation")
    private long getFreeSpace(File tempFile) {
        // If the parent directory can neither be found nor created, the result equals
        // FREE_SPACE_REQUIRED. That value passes the internal >= test but fails the external >
        // test.
        long freeSpace = FREE_SPACE_REQUIRED;
        String dbDir = tempFile.getParent();
        File dbParentDir = new File(dbDir);
        if (dbParentDir.exists() || dbParentDir.mkdirs()) {
            StatFs stat = new StatFs(dbDir);
            long blockSize = 0;
            long availableBlocks = 0;
            // The long getters exist from API 18, and older releases use the int versions.
            // Example: 2,048 free blocks of 4,096 bytes give exactly 8 MiB.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }
            freeSpace = availableBlocks * blockSize;
        }

        return freeSpace;
    }

    /**
     * Abstract method. Used for comparing of db version.
     *
     * @return True if current db file is not up to date.
     */
    abstract boolean isNew();

    /**
     * Called when the database is created for the first time.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}


    /**
     * Called when the database needs to be upgraded. Removes the database file so that
     * the bundled copy is installed again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        removeDataBase();
    }
}
