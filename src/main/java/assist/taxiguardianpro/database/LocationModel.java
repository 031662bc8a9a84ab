package assist.taxiguardianpro.database;

/**
 * Location fix read from and written to the locations table.
 */
public class LocationModel 
{
	/**
	 * locationSpeed has no column in the locations table and is set only through its setter.
	 */
	private float locationSpeed;
	/**
	 * Unset fields read 0, so a fix that was never filled has latitude 0, longitude 0 and userID
	 * 0.
	 */
	private double locationLatitude, locationLongitude;
	private long locationDateTime;
	private int userID;

	public long getLocationDateTime() 
	{
		return locationDateTime;
	}
	
	public void setLocationDateTime(long locationDateTime) 
	{
		this.locationDateTime = locationDateTime;
	}
	
	public double getLocationLatitude() 
	{
		return locationLatitude;
	}
	
	public void setLocationLatitude(double locationLatitude) 
	{
		this.locationLatitude = locationLatitude;
	}
	
	public double getLocationLongitude() 
	{
		return locationLongitude;
	}
	
	public void setLocationLongitude(double locationLongitude) 
	{
		this.locationLongitude = locationLongitude;
	}
	
	public float getLocationSpeed() 
	{
		return locationSpeed;
	}
	
	public void setLocationSpeed(float locationSpeed) 
	{
		this.locationSpeed = locationSpeed;
	}
	
	public int getUserID() 
	{
		return userID;
	}
	
	public void setUserID(int userID) 
	{
		this.userID = userID;
	}
}
