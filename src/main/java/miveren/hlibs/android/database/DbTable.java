/*
 * Maps plain Java classes to SQLite tables by reflection: each class's simple name is the table
 * name, and each of its declared fields is a column. The constructor opens one writable database
 * kept in a static field shared by every instance, and SQLiteOpenHelper's create and upgrade
 * callbacks run table creation for the registered classes. After that, the query methods copy
 * cursor rows into fields of new instances, while the insert, update and remove methods turn an
 * object's field values into ContentValues and WHERE arguments. The database must be open before
 * any table method is called, since they all use the static field directly.
 */
package miveren.hlibs.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import miveren.hlibs.android.dialog.DatabaseFailed;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DbTable extends SQLiteOpenHelper {
    /**
     * Static, so once it is set every later DbTable works on this same connection, whatever path
     * that instance was built with; the constructor opens a new one only while it is null.
     */
    public static SQLiteDatabase database;
    /**
     * Holds the cursor from the latest Get, getList or Check call, so callers can reach it after
     * those methods return.
     */
    public Cursor lastCursor;
    /**
     * Raw list of the classes whose tables initAllTable creates; it may be null, and then no table
     * is created.
     */
    public final List tableClasses;

    /**
     * getWritableDatabase runs onCreate or onUpgrade when needed, and those callbacks fill the
     * static field. If opening throws, the context is passed to StorageHelper.setDefaultToIntenal
     * and DatabaseFailed.show, and the static field stays null.
     */
    public DbTable(Context context,List<Class<?>> tables,String path,int version){
        super(context, path, null, version);
         this.tableClasses=tables;
        if(database==null) {
            try {
                database = getWritableDatabase();
            }catch(Exception e){
                StorageHelper.setDefaultToIntenal(context);
                DatabaseFailed.show(context);
            }
        }
    }
    /**
     * A null or empty path falls back to the shared-storage path for the name "database"; any
     * other path is passed to the helper exactly as given.
     */
    public static DbTable createExtenalInstant(Context context,List<Class<?>> tables,String path,int version){

        String uri = (path == null||"".equals(path))?getDbPath(context):path;
        DbTable db=new DbTable(context,tables, uri,version);
        return db;
    }
    /**
     * Unlike createExtenalInstant, a non-empty path here is a database name that ShareStorage
     * resolves to a full path; null or empty uses the name "database".
     */
    public static DbTable createInstant(Context context, List<Class<?>> tables, String path, int version) {
        String uri = (path != null && !"".equals(path)) ? getDbPath(context, path) : getDbPath(context);
        DbTable db=new DbTable(context,tables, uri,version);
        return db;
    }
    public static String getDbPath(Context context, String dbname) {
        return new ShareStorage(context).getDbPath(dbname);
    }
    public static String getDbPath(Context context) {
        return getDbPath(context,"database");
    }
    /**
     * Reopens through the helper when the shared connection is missing or closed, so callers that
     * go through getDb never get a closed handle.
     */
    public SQLiteDatabase getDb(){
        if(database==null || !database.isOpen()){
            database=getWritableDatabase();
        }
        return database;
    }
    /**
     * The static field is set first because createTable runs its statements through it and not
     * through the db argument.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        database=db;
        initAllTable();
    }
    /**
     * Runs the same CREATE TABLE IF NOT EXISTS pass as onCreate, so an upgrade adds tables for
     * newly listed classes but leaves existing tables and their columns unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database=db;
        initAllTable();
    }
    public void initAllTable() {
        if (tableClasses == null) return;
        for (Object tableClass : tableClasses) {
            createTable((Class) tableClass);
        }
    }
    public void createTable(Class<?> clazz){
        createTable(clazz,true,null,null);
    }
    /**
     * Defaults are an "_id" key and the index key list {"_id"}. For example, a class Note with
     * fields int _id and String title gives CREATE TABLE IF NOT EXISTS "Note"("_id" Integer
     * DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"title" TEXT); plus an index "index__id" on "_id".
     */
    public void createTable(Class<?> clazz, boolean hasAutoIncrement, String idname, String[] indexField){
        if(idname==null) idname="_id";
        if(indexField==null) indexField=new String[]{"_id"};
        Field[] fields = clazz.getDeclaredFields();
        String className=clazz.getSimpleName();
        String command="CREATE TABLE IF NOT EXISTS \"" + className + "\"(\n";
        ArrayList<String> indexs=new ArrayList<>();
        for (Field field : fields) {
            String fname = field.getName().trim();
            field.setAccessible(true);
            // Skips field names containing "$", such as those the compiler adds, so they never
            // become columns.
            if (fname.contains("$")) continue;
            if ("".equals(fname)) continue;
            try {
                String typeName=field.getType().getSimpleName();
                if(fname.equals(idname)) {
                    command += "\"" + fname + "\" " + convertJavaTypeToSqliteType(typeName) + " PRIMARY KEY" + (hasAutoIncrement ? " AUTOINCREMENT" : "") + ",";
                }else {
                    command += "\"" + fname + "\" " + convertJavaTypeToSqliteType(typeName) + ",";
                }
                // Keys are tested in order, and the loop stops at the first key the field name
                // does not contain. A name is a substring match, so with the default key, a field
                // named "user_id" also gets an index "index_user_id".
                for (String key:indexField) {
                    if(fname.contains(key)){
                        indexs.add("CREATE INDEX IF NOT EXISTS \""+"index_"+fname+"\" ON \""+className+"\"( \""+fname+"\" )");
                    }else break;
                }
            } catch (Exception ex) {

            }
        }
        // Each column ends with a comma, so the last one is cut and the statement is closed. For
        // example, "...\"title\" TEXT," becomes "...\"title\" TEXT);".
        command=command.substring(0,command.length()-1)+");";
        database.execSQL(command);
        for (String ind:indexs) {
            database.execSQL(ind);
        }
    }
    /**
     * Maps a field's simple type name to a column type. Any name not listed passes through
     * unchanged as the declared type, so a primitive long field gets the column type "long".
     */
    private String convertJavaTypeToSqliteType(String name){
        switch (name){
            case "String":
                return "TEXT";
            case "int":case "Long":
                return "Integer DEFAULT 0";
            case "double":
                return "REAL DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT 0";
            default:
                return name;
        }
    }
    //<editor-fold desc="Table manager basic">
    public Object Get(Class<?> clazz, String where) {
        return Get(clazz, where, null, null);
    }
    public Object Get(Class<?> clazz, String where, String[] whereArgs) {
        return Get(clazz, where, whereArgs, null);
    }
    /**
     * Builds at most one object from the first matching row; null comes back when no row matches
     * or when mapping throws.
     */
    public Object Get(Class<?> clazz, String where, String[] whereArgs, String orderBy) {
        String tbName = clazz.getSimpleName();
        lastCursor = database.query(tbName, null /* all columns */, where, whereArgs, null, null, orderBy);
        if (lastCursor != null && lastCursor.moveToFirst()) {
            Object instance = null;
            int i = 0;
            int numbercols = lastCursor.getColumnCount();
            try {
                instance = clazz.newInstance();
                for (i = 0; i < numbercols; i++) {
                    // Every column needs a declared field of the same name. A column without one
                    // throws NoSuchFieldException, the catch prints it, and the method returns
                    // null instead of a partly filled object.
                    Field field = clazz.getDeclaredField(lastCursor.getColumnName(i));
                    String type = field.getType().getSimpleName();
                    field.setAccessible(true);
                    switch (type) {
                        case "String":
                            field.set(instance, lastCursor.getString(i));
                            break;
                        case "double":
                            field.setDouble(instance, lastCursor.getDouble(i));
                            break;
                        case "int":
                            field.setInt(instance, lastCursor.getInt(i));
                            break;
                        case "Boolean":
                            field.set(instance, lastCursor.getInt(i) > 0);
                            break;
                        case "long":
                            field.setLong(instance, lastCursor.getLong(i));
                            break;
                        case "boolean":
                            field.setBoolean(instance, lastCursor.getInt(i) > 0);
                            break;
                        // Fields of any other type keep the value the no-argument constructor gave
                        // them; Boolean and boolean are read as stored integers, with anything
                        // above 0 taken as true.
                        default:
                            break;
                    }
                }
                return instance;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    public ArrayList<Object> getList(Class<?> clazz) {
        return getList(clazz, null, null);
    }
    public ArrayList<Object> getList(Class<?> clazz, String where, String[] whereArgs) {
        return getList(clazz, where, whereArgs, null);
    }
    /**
     * Returns an empty list, never null, when no row matches; the rows are mapped the same way as
     * in Get.
     */
    public ArrayList<Object> getList(Class<?> clazz, String where, String[] whereArgs, String orderBy) {

        ArrayList<Object> lst = new ArrayList<>();
        String tbName = clazz.getSimpleName();
        lastCursor = database.query(tbName, null /* all columns */, where, whereArgs, null, null, orderBy);
        if (lastCursor != null && lastCursor.moveToFirst()) {
            Object instance = null;
            int i = 0;
            int numbercols = lastCursor.getColumnCount();
            do {
                try {
                    instance = clazz.newInstance();
                    for (i = 0; i < numbercols; i++) {
                        Field field = clazz.getDeclaredField(lastCursor.getColumnName(i));
                        String type = field.getType().getSimpleName();
                        field.setAccessible(true);
                        switch (type) {
                            case "Boolean":

                                field.set(instance, lastCursor.getInt(i) > 0);
                                break;
                            case "String":
                                field.set(instance, lastCursor.getString(i));
                                break;
                            case "long":
                                field.setLong(instance,lastCursor.getLong(i));
                                break;
                            case "boolean":
                                field.setBoolean(instance, lastCursor.getInt(i) > 0);
                                break;
                            case "double":
                                field.setDouble(instance, lastCursor.getDouble(i));
                                break;
                            case "int":
                                field.setInt(instance, lastCursor.getInt(i));
                                break;
                            default:
                                break;
                        }
                    }
                    lst.add(instance);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Inside do-while, continue jumps to the moveToNext condition, so a row that
                    // fails to map is left out and the loop goes on with the next row.
                    continue;
                }
            } while (lastCursor.moveToNext());
        }
        return lst;
    }
    /**
     * The caller owns the returned cursor; it is not kept in lastCursor, and no WHERE arguments
     * can be bound here.
     */
    public Cursor getCursor(Class<?> clazz, String where) {
        String tbName = clazz.getSimpleName();
        return database.query(tbName, null /* all columns */, where, null, null, null, null);
    }
    public boolean Check(Class<?> clazz, String where) {
        return Check(clazz, where, null);
    }
    /**
     * An empty where string is turned into null, which makes delete remove every row of the table.
     */
    public long RawRemove(String tableName, String where) {
        where = "".equals(where) ? null : where;
        return database.delete(tableName, where, null);
    }
    /**
     * True when at least one row matches; the cursor stays in lastCursor.
     */
    public boolean Check(Class<?> clazz, String where, String[] whereArgs) {
        String tbName = clazz.getSimpleName();
        lastCursor = database.query(tbName, null /* all columns */, where, whereArgs, null, null, null);
        if (lastCursor != null && lastCursor.moveToFirst()) return true;
        return false;
    }
    public long Insert(Object objEx) {
        return Insert(objEx, null, null);
    }
    public long Insert(Object objEx, String[] ExludeFields) {
        return Insert(objEx, ExludeFields, null);
    }
    public long Insert(Class<?> clazz, ContentValues values) {
        return database.insert(clazz.getSimpleName(), null, values);
    }

    /**
     * By default only "_id" is left out, so SQLite assigns the key from the AUTOINCREMENT column.
     * The return value is SQLiteDatabase.insert's row id, or -1 on failure.
     */
    public long Insert(Object objEx, String[] ExludeFields, String tableName) {

        if(ExludeFields==null) ExludeFields=new String[]{"_id"};
        if(objEx==null) objEx=this;
        Field[] fields = objEx.getClass().getDeclaredFields();
        tableName = (tableName == null) ? objEx.getClass().getSimpleName() : tableName;
        ContentValues values = new ContentValues();
        for (Field f : fields) {
            String name = f.getName().trim();
            f.setAccessible(true);
            boolean isStop = false;
            for (String key : ExludeFields) {
                if (key.equals(name)) {
                    isStop = true;
                    break;
                }
            }
            // A field is left out when its name is excluded, contains "$", or is empty; the
            // excluded-name match is exact, not a substring match.
            if (name.contains("$") || name.equals("") || isStop == true ) continue;
            try {
                // Each type branch must match the ContentValues.put overload that stores a native
                // SQLite type; a field whose read or cast throws is skipped, and its column takes
                // its default.
                if (f.getType().getSimpleName().equals("int")) {
                    Integer val = (Integer) f.get(objEx);
                    int temp = val;
                    values.put(name, val);
                } else if (f.getType().getSimpleName().equals("Boolean")
                        || f.getType().getSimpleName().equals("boolean")) {
                    values.put(name, (Boolean) f.get(objEx));
                } else if (f.getType().getSimpleName().equals("long")) {
                    Long val = (Long) f.get(objEx);
                    long temp = val;
                    values.put(name, val);
                }else if (f.getType().getSimpleName().equals("double")) {
                    Double val = (Double) f.get(objEx);
                    double temp = val;
                    values.put(name, val);
                }
                else {
                    // Any other type, Integer included, is stored as its toString text, and a null
                    // value throws here, so the field is skipped.
                    values.put(name, f.get(objEx).toString());
                }
            } catch (Exception ex) {
                continue;
            }
        }
        return database.insert(tableName, null, values);
    }
    public long Remove(String[] whereKeys) {
        return Remove(null, whereKeys);
    }
    public long Remove(Object objEx) {
        return Remove(objEx, null);
    }
    /**
     * Each key field's value becomes one bound argument. For example, keys {"_id","type"} with
     * values 5 and "a" give the arguments ["5","a"] for "_id=? and type=?". A key missing from the
     * class is printed and left out of the clause.
     */
    public long Remove(Object objEx, String[] whereKeys) {
        String whereClause = "";
        // A null object removes by this helper's own fields, as Insert does.
        if(objEx==null) objEx=this;
        whereKeys=(whereKeys==null)?new String[]{"_id"}:whereKeys;
        List<String> values=new ArrayList<>();
        for (String key : whereKeys) {
            Field mField = null;
            try {
                mField = objEx.getClass().getDeclaredField(key);
                mField.setAccessible(true);
                values.add(mField.get(objEx).toString());
                whereClause += key + "=? and ";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // With no key field found nothing is removed. Otherwise the trailing " and " (5
        // characters) is cut. For example, "_id=? and " becomes "_id=?".
        if (whereClause.isEmpty()) return 0;
        whereClause = whereClause.substring(0, whereClause.length() - 5);
        return database.delete(objEx.getClass().getSimpleName(), whereClause, values.toArray(new String[values.size()]));
    }
    public long Remove(Class clazz, String where, String[] whereArgs) {
        return database.delete(clazz.getSimpleName(), where, whereArgs);
    }
    /**
     * With no WHERE arguments, any "?" in the where string cannot be bound; the four-argument
     * overload takes them.
     */
    public int Update(Class<?> clazz, ContentValues values, String where) {
        String tbName = clazz.getSimpleName();
        return database.update(tbName, values, where, null);
    }
    public int Update(Class<?> clazz, ContentValues values, String where, String[] whereArgs) {
        String tbName = clazz.getSimpleName();
        return database.update(tbName, values, where, whereArgs);
    }
    public int Update(Object objEx) {
        return Update(objEx, null);
    }
    /**
     * Key fields are left out of the new values and make up the WHERE clause instead. For example,
     * an object with _id 7 and title "x" runs UPDATE with title="x" where _id=7, and the return
     * value is the count of rows changed.
     */
    public int Update(Object objEx, String[] PrimayKeys) {
        PrimayKeys=(PrimayKeys==null)?new String[]{"_id"}:PrimayKeys;
        Field[] fields = objEx.getClass().getDeclaredFields();
        ContentValues values = new ContentValues();
        String tbname= objEx.getClass().getSimpleName();
        for (Field f : fields) {
            String name = f.getName().trim();
            f.setAccessible(true);
            boolean isStop = false;
            for (String key : PrimayKeys) {
                if (key.equals(name)) {
                    isStop = true;
                    break;
                }
            }
            if (name.contains("$") || name.equals("") || isStop == true)
                continue;
            try {
                // Here both Integer and int are stored as integers, while double fields fall
                // through to the text branch below.
                if (f.getType().getSimpleName().equals("Integer")
                        || f.getType().getSimpleName().equals("int")) {
                    Integer val = (Integer) f.get(objEx);
                    int temp = val;
                    values.put(name, val);
                } else if (f.getType().getSimpleName().equals("Boolean")
                        || f.getType().getSimpleName().equals("boolean")) {
                    values.put(name, (Boolean) f.get(objEx));
                }else if (f.getType().getSimpleName().equals("long")) {
                    Long val = (Long) f.get(objEx);
                    long temp = val;
                    values.put(name, val);
                }
                else
                    values.put(name, f.get(objEx).toString());
            } catch (Exception ex) {
                continue;
            }
        }
        // The key values are read after the SET values, using the same exact-name match, so a key
        // that is not a field of the class drops out of the clause.
        String whereclause = "";
        List<String> arg_where = new ArrayList<>();
        for (String key : PrimayKeys) {
            Field mField = null;
            try {
                mField = objEx.getClass().getDeclaredField(key);
                mField.setAccessible(true);
                arg_where.add(mField.get(objEx).toString());
                whereclause += key+ "=? and ";
            } catch (Exception ex) {
                continue;
            }
        }
        // Removes the trailing " and " the same way Remove does, and changes nothing without a key.
        if (whereclause.isEmpty()) return 0;
        whereclause = whereclause.substring(0, whereclause.length() - 5);
        return database.update(tbname,values,whereclause,arg_where.toArray(new String[arg_where.size()]));
    }
    public void execSQL(String command) {
        execSQL(command, null);
    }
    /**
     * Failures are only printed, so callers get no sign that the statement did not run.
     */
    public void execSQL(String command, String[] bindsArgs) {
        try {
            if (bindsArgs != null) {
                database.execSQL(command, bindsArgs);
            } else {
                database.execSQL(command);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>


}
