/*
 * Keeps a local SQLite store of fare settings per vehicle, pending payment records keyed by order
 * id, and saved location text for previous orders. SQLiteOpenHelper opens the database lazily on
 * the first getWritableDatabase or getReadableDatabase call, running onCreate or onUpgrade first,
 * and every insert, update, delete and query method goes through one of those two calls. The
 * Cursor-returning queries hand back open cursors that the caller must close, while
 * getAllPricingDetails and numberOfRows read the data themselves. The column-name constants are
 * shared between the ContentValues writes and the cursor reads.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens fennerio.db. Fare and payment values are stored as text, so callers parse them.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "fennerio.db";
    public static final String PRICING_TABLE_NAME = "PRICING";
    public static final String PREVIOUS_ORDERS_TABLE_NAME = "PREVIOUS_ORDERS";
    public static final String TEMP_TABLE_NAME = "TEMPPAYMENT";



    public static final String _ID = "_id";

    public static final String VEHICLE_ID = "vehicle_id";
    public static final String VEHICLE_NAME = "vehicle_name";
    public static final String BASE_FARE = "base_fare";
    public static final String BASE_FARE_LIMIT = "base_fare_limit";
    public static final String PER_KM_FARE = "per_km_fare";
    public static final String RIDE_TIME_FARE = "ride_time_fare";

    public static final String ORDER_ID = "order_id";
    public static final String LOCATIONS = "points";
    public static final String Message = "message";
    public static final String LINK = "link";
    public static final String TOTAL_AMOUNT = "total_amount";

    private HashMap hp;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold a database
     * file at an older version.
     */
    private static final int DATABASE_VERSION = 3;

    public DBHelper(Context context)
    {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // PRICING has no primary key or unique constraint, so inserting the same vehicle_id twice
        // creates two rows; every fare column is text.
        db.execSQL("create table IF NOT EXISTS PRICING(vehicle_id text,vehicle_name text,base_fare text,base_fare_limit text,per_km_fare text, ride_time_fare text)");
        db.execSQL("create table IF NOT EXISTS TEMPPAYMENT(_id INTEGER PRIMARY KEY AUTOINCREMENT,order_id text,message text,link text,total_amount text)");
        // IF NOT EXISTS matters because onUpgrade calls this method again after dropping only some
        // of the tables.
        db.execSQL("create table IF NOT EXISTS PREVIOUS_ORDERS(_id INTEGER PRIMARY KEY AUTOINCREMENT,points text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Pricing and pending payment rows are discarded on any version change; PREVIOUS_ORDERS is
        // not dropped here, so its rows survive and the onCreate call below skips creating it.
        db.execSQL("DROP TABLE IF EXISTS PRICING");
        db.execSQL("DROP TABLE IF EXISTS TEMPPAYMENT");

        onCreate(db);

    }

    /**
     * Always adds a new PRICING row, even when the vehicle_id already exists; updatePricingDetails
     * is the method that changes existing rows.
     */
    public boolean insertPricingDetails
            (String vehicle_id, String vehicle_name, String base_fare, String base_fare_limit, String per_km_fare, String ride_time_fare)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(VEHICLE_ID, vehicle_id);
        contentValues.put(VEHICLE_NAME, vehicle_name);
        contentValues.put(BASE_FARE, base_fare);
        contentValues.put(BASE_FARE_LIMIT, base_fare_limit);
        contentValues.put(PER_KM_FARE, per_km_fare);
        contentValues.put(RIDE_TIME_FARE, ride_time_fare);

        db.insert("PRICING", null, contentValues);
        return true;
    }

    public boolean insertPaymentInfo
            (String order_id, String message, String link, String total_amount)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ORDER_ID, order_id);
        contentValues.put(Message, message);
        contentValues.put(LINK, link);
        contentValues.put(TOTAL_AMOUNT, total_amount);

        db.insert("TEMPPAYMENT", null, contentValues);
        return true;
    }

    /**
     * Because _id uses AUTOINCREMENT, the first row inserted into an empty, never-used table gets
     * _id 1, which is the row updatePreviousOrders rewrites.
     */
    public boolean insertPreviousOrders(String points)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LOCATIONS, points);

        db.insert("PREVIOUS_ORDERS", null, contentValues);
        return true;
    }

    /**
     * If no row with _id 1 exists yet, for instance before any insertPreviousOrders call, the
     * update matches nothing and the table stays unchanged.
     */
    public boolean updatePreviousOrders(String points)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(LOCATIONS, points);

        // Only the row with _id 1 is updated.
        db.update("PREVIOUS_ORDERS", contentValues, "_id = ? ", new String[]{"1"});
        return true;
    }

    /**
     * Returns an open cursor over every PRICING row with this id, possibly more than one, and the
     * caller must close it. String.valueOf turns a null id into the text "null".
     */
    public Cursor getData(String vehicle_id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from PRICING where vehicle_id=?", new String[]{String.valueOf(vehicle_id)} );
        return res;

    }

    /**
     * Returns an open cursor over all pricing rows; the caller closes it.
     */
    public Cursor getAllData()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from PRICING", null );
        return res;
    }

    public Cursor getAllPreviousOrders()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from PREVIOUS_ORDERS", null );
        return res;
    }

    /**
     * Matches on the order_id text only, so several TEMPPAYMENT rows can come back, because only
     * _id is unique.
     */
    public Cursor getPaymentInfo(String orderid)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from TEMPPAYMENT where order_id=?", new String[]{String.valueOf(orderid)} );
        return res;
    }

    public Cursor getAllPaymentInfo()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from TEMPPAYMENT", null );
        return res;
    }

    /**
     * Returns how many TEMPPAYMENT rows with this order id were removed, which is 0 when none
     * matched.
     */
    public Integer deleteTempRecord(String order_id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("TEMPPAYMENT", "order_id = ? ", new String[] { order_id});
    }

    /**
     * vehicle_id appears only in the where clause and is never rewritten; every row carrying that
     * id receives the new values.
     */
    public boolean updatePricingDetails
            (String vehicle_id, String vehicle_name, String base_fare, String base_fare_limit, String per_km_fare, String ride_time_fare)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(VEHICLE_NAME, vehicle_name);
        contentValues.put(BASE_FARE, base_fare);
        contentValues.put(BASE_FARE_LIMIT, base_fare_limit);
        contentValues.put(PER_KM_FARE, per_km_fare);
        contentValues.put(RIDE_TIME_FARE, ride_time_fare);

        db.update("PRICING", contentValues, "vehicle_id = ? ", new String[] { vehicle_id } );
        return true;
    }


    /**
     * A null where clause removes all PRICING rows, and the return value is the number removed.
     */
    public Integer deletePricing()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("PRICING",
                null ,
                null);
    }

    /**
     * Collects the vehicle name of every PRICING row in cursor order, duplicates included. An
     * empty table gives an empty list because isAfterLast is already true after moveToFirst.
     */
    public ArrayList<String> getAllPricingDetails()
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from PRICING", null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            array_list.add(res.getString(res.getColumnIndex(VEHICLE_NAME)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    public int numberOfRows()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts PRICING rows only, not those in the other tables.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, PRICING_TABLE_NAME);
        return numRows;
    }
}
