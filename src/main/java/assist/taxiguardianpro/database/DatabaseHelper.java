package assist.taxiguardianpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local SQLite store for locations, trips and messages. Each public method opens its own
 * connection and closes it before returning.
 */
public class DatabaseHelper extends SQLiteOpenHelper 
{
	public static String DATABASENAME = "taxiguardiansqlite";
	public static String MESSAGESTABLE = "messages";
	public static String LOCATIONSTABLE = "locations";
	public static String TRIPSTABLE = "trips";
	
	private ArrayList<LocationModel> locationList = new ArrayList<LocationModel>();
	private ArrayList<MessageModel> messageList = new ArrayList<MessageModel>();
	private ArrayList<TripModel> tripList = new ArrayList<TripModel>();
	
	Context c;
 
	public DatabaseHelper(Context context) 
	{
		// Schema version 5. Raising it runs onUpgrade, which deletes all stored rows.
		super(context, DATABASENAME, null, 5);
		c = context;
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// locationID and trips.id are INTEGER PRIMARY KEY, so SQLite assigns them when the insert
		// methods leave them out.
		db.execSQL("CREATE TABLE if not exists " + LOCATIONSTABLE + "(locationID INTEGER PRIMARY KEY,locationDateTime INTEGER,locationLatitude FLOAT,locationLongitude FLOAT,userID INTEGER)");
		db.execSQL("CREATE TABLE if not exists " + TRIPSTABLE + "(id INTEGER PRIMARY KEY,tripID INTEGER,taxiName TEXT,taxiCar TEXT,taxilat FLOAT,taxilng FLOAT,tripStateID INTEGER)");
		// Inserting a messageID that already exists replaces the old row instead of failing, so
		// re-adding a message keeps one copy.
		db.execSQL("CREATE TABLE if not exists " + MESSAGESTABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT,messageID INTEGER,body TEXT,userIDSender INTEGER,ownerUserID INTEGER,UNIQUE(messageID) ON CONFLICT REPLACE)");
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// No migration: every table is dropped and recreated, and all local data is lost.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGESTABLE);
		db.execSQL("DROP TABLE IF EXISTS " + LOCATIONSTABLE);
		db.execSQL("DROP TABLE IF EXISTS " + TRIPSTABLE);
	
		//Create tables again
		onCreate(db);
	}
		
	//Add a new Trip to the DB
	public void addTrip(TripModel tripItem) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues contentValues = new ContentValues();
		contentValues.put("tripID", tripItem.getTripID());
		contentValues.put("taxiName", tripItem.getTaxiName());
		contentValues.put("taxiCar", tripItem.getTaxiCar());
		contentValues.put("taxilat", tripItem.getTaxilat());
		contentValues.put("taxilng", tripItem.getTaxilng());
		contentValues.put("tripStateID", tripItem.getTripStateID());
		
		// insert returns -1 on failure, and that result is ignored here.
		db.insert(TRIPSTABLE, null, contentValues);
		db.close(); // Closing database connection
	}
	
	//Add a new Location to the DB
	public void addLocation(LocationModel locationitem) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues contentValues = new ContentValues();
		contentValues.put("locationDateTime", locationitem.getLocationDateTime());
		contentValues.put("locationLatitude", locationitem.getLocationLatitude());
		contentValues.put("locationLongitude", locationitem.getLocationLongitude());
		contentValues.put("userID", locationitem.getUserID());
 
		db.insert(LOCATIONSTABLE, null, contentValues);
		db.close(); // Closing database connection
	}

	//Add a new Message to the DB
	public void addMessage(MessageModel messageitem) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues contentValues = new ContentValues();
		contentValues.put("messageID", messageitem.getMessageID());
		contentValues.put("body", messageitem.getBody());
		contentValues.put("ownerUserID", messageitem.getOwnerUserID());
		contentValues.put("userIDSender", messageitem.getUserIDSender());
 
		db.insert(MESSAGESTABLE, null, contentValues);
		db.close(); // Closing database connection
	}
	
	//empty Location table from the DB
	public void emptyLocations()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("delete from "+ LOCATIONSTABLE);
		  
		db.close(); // Closing database connection
	}
	
	//empty Trip table from the DB
	public void emptyTrips()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("delete from "+ TRIPSTABLE);
		  
		db.close(); // Closing database connection
	}
	
	//empty Messages table from the DB
	public void emptyMessages()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("delete from "+ MESSAGESTABLE);
		  
		db.close(); // Closing database connection
	}
	
	//remove All location records associated with a specific user id
	public void removeLocation(int userID)
	{
		String[] args = {Integer.toString(userID)};
		
		SQLiteDatabase db = this.getWritableDatabase(); 
		
		db.delete(LOCATIONSTABLE,"userID=?",args);
		  
		db.close(); // Closing database connection
	}
	
	//remove All trip records associated with a specific trip id
	public void removeTrip(int tripID)
	{
		String[] args = {Integer.toString(tripID)};
		
		SQLiteDatabase db = this.getWritableDatabase(); 
		
		db.delete(TRIPSTABLE,"tripID=?",args);
		  
		db.close(); // Closing database connection
	}
	
	//remove the message record with a specific message id
	public void removeMessage(int messageID)
	{
		String[] args = {Integer.toString(messageID)};
		
		SQLiteDatabase db = this.getWritableDatabase(); 
		
		db.delete(MESSAGESTABLE,"messageID=?",args);
		  
		db.close(); // Closing database connection
	}
	
	//removes all locations records with datetime older than the given date parameter
	public void removeOldLocations(long date, int userID)
	{
		String[] args = {Long.toString(date),Integer.toString(userID)};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		db.delete(LOCATIONSTABLE,"locationDateTime < ? AND userID=?",args);
		
		db.close();
	}

	//returns the location of the given user id, or an empty LocationModel unless exactly one record exists
	public LocationModel getLocationByUser(int userID)
	{
		LocationModel location = new LocationModel();
		
		String[] args = {Integer.toString(userID)};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		Cursor c;
		
		c = db.rawQuery("select * from " + LOCATIONSTABLE + " WHERE userID=?", args);
				
		// Several rows for one user count as no match, not as the first match.
		if(c.getCount() == 1)
		{
			c.moveToFirst();
			
			location.setLocationDateTime(c.getLong(c.getColumnIndex("locationDateTime")));
			location.setLocationLatitude(c.getDouble(c.getColumnIndex("locationLatitude")));
			location.setLocationLongitude(c.getDouble(c.getColumnIndex("locationLongitude")));
			location.setUserID(c.getInt(c.getColumnIndex("userID")));
		}
		
		c.close(); 
		db.close(); // Closing database connection
		
		return location;

	}
	
	//returns the MessageModel object that matches the given message id
    public MessageModel getMessageByID(int messageID)
	{
		MessageModel message = new MessageModel();
		
		String[] args = {Integer.toString(messageID)};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		Cursor c;
		
		c = db.rawQuery("select * from " + MESSAGESTABLE + " WHERE messageID=?", args);
				
		// messageID is UNIQUE, so the count is only 0 or 1.
		if(c.getCount() == 1)
		{
			c.moveToFirst();
			
			message.setMessageID(c.getInt(c.getColumnIndex("messageID")));
			message.setBody(c.getString(c.getColumnIndex("body")));
		}
		
		c.close(); 
		db.close(); // Closing database connection
		
		return message;

	}
    
	//returns the message with the lowest message id
    public MessageModel getNextMessage()
	{
		MessageModel message = new MessageModel();
		
		String[] args = {};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		Cursor c;
		
		c = db.rawQuery("select * from " + MESSAGESTABLE + " ORDER BY messageID LIMIT 1", args);
				
		if(c.getCount() == 1)
		{
			c.moveToFirst();
			
			message.setMessageID(c.getInt(c.getColumnIndex("messageID")));
			message.setBody(c.getString(c.getColumnIndex("body")));
			message.setOwnerUserID(c.getInt(c.getColumnIndex("ownerUserID")));
			message.setUserIDSender(c.getInt(c.getColumnIndex("userIDSender")));
		}
		
		c.close(); 
		db.close(); // Closing database connection
		
		return message;

	}
    
	//returns the trip with the highest trip id
    public TripModel getNextTrip()
    {
    	TripModel trip = new TripModel();
		
		String[] args = {};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		Cursor c;
		
		c = db.rawQuery("select * from " + TRIPSTABLE + " ORDER BY tripID DESC LIMIT 1", args);
				
		if(c.getCount() == 1)
		{
			c.moveToFirst();
			
			trip.setTripID(c.getInt(c.getColumnIndex("tripID")));
			trip.setTaxiName(c.getString(c.getColumnIndex("taxiName")));
			trip.setTaxiCar(c.getString(c.getColumnIndex("taxiCar")));
			trip.setTaxilat(c.getFloat(c.getColumnIndex("taxilat")));
			trip.setTaxilng(c.getFloat(c.getColumnIndex("taxilng")));
			trip.setTripStateID(c.getInt(c.getColumnIndex("tripStateID")));
		}
		
		c.close(); 
		db.close(); // Closing database connection
		
		return trip;
    }



	//returns the trip id if exactly one record with it exists, 0 otherwise
    public int getTripByID(int tripID)
	{
		int trip = 0;
		
		String[] args = {Integer.toString(tripID)};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		Cursor c;
		
		c = db.rawQuery("select * from " + TRIPSTABLE + " WHERE tripID=?", args);
				
		if(c.getCount() == 1)
		{
			c.moveToFirst();
			
			trip = c.getInt(c.getColumnIndex("tripID"));
		}
		
		c.close(); 
		db.close(); // Closing database connection
		
		return trip;

	}
    
	//returns the user's locations newer than the given date, newest first
	public ArrayList<LocationModel> getLocations(long date, int userID)
	{
		locationList.clear();
		
		// Argument order must match the placeholders: userID first, then date.
		String[] args = {Integer.toString(userID),Long.toString(date)};
		
		SQLiteDatabase db = this.getWritableDatabase();	
		
		Cursor c;
		
		c = db.rawQuery("select * from " + LOCATIONSTABLE + " WHERE userID=? AND locationDateTime > ? ORDER BY locationDateTime DESC", args);			
		
		if(c.getCount() != 0)
		{
			if(c.moveToFirst()) 
			{
				do 
				{
					LocationModel item = new LocationModel();  
				
					item.setLocationDateTime(c.getLong(c.getColumnIndex("locationDateTime")));
					item.setLocationLatitude(c.getDouble(c.getColumnIndex("locationLatitude")));
					item.setLocationLongitude(c.getDouble(c.getColumnIndex("locationLongitude")));
					item.setUserID(c.getInt(c.getColumnIndex("userID")));
					
					locationList.add(item);
					
				} 
				while (c.moveToNext());
        	}
    	}
		
		c.close(); 
		db.close(); // Closing database connection
		
		return locationList;

	}
}
