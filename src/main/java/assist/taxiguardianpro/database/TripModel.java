/*
 * Holds one trip's values for DatabaseHelper, which copies them into and out of the trips table;
 * fields keep Java defaults (0, null) when unset, so an empty table yields tripID 0.
 */
package assist.taxiguardianpro.database;

public class TripModel 
{
	private String taxiCar, taxiName;
	/**
	 * taxiUserID has no trips column, so addTrip drops it and getNextTrip leaves it 0.
	 */
	private int taxiUserID, tripID, tripStateID;
	/**
	 * Stored as FLOAT columns and read back with getFloat.
	 */
	private float taxilat, taxilng;

	public int getTaxiUserID() 
	{
		return taxiUserID;
	}
	
	public void setTaxiUserID(int taxiUserID) 
	{
		this.taxiUserID = taxiUserID;
	}
	
	public int getTripID() 
	{
		return tripID;
	}
	
	public void setTripID(int tripID) 
	{
		this.tripID = tripID;
	}
	
	public String getTaxiName() 
	{
		return taxiName;
	}
	
	public void setTaxiName(String taxiName) 
	{
		this.taxiName = taxiName;
	}
	
	public String getTaxiCar() 
	{
		return taxiCar;
	}
	
	public void setTaxiCar(String taxiCar) 
	{
		this.taxiCar = taxiCar;
	}
	
	public float getTaxilat() 
	{
		return taxilat;
	}
	
	public void setTaxilat(float taxilat) 
	{
		this.taxilat = taxilat;
	}
	
	public float getTaxilng() 
	{
		return taxilng;
	}
	
	public void setTaxilng(float taxilng) 
	{
		this.taxilng = taxilng;
	}
	
	public int getTripStateID()
	{
		return tripStateID;
	}
	
	public void setTripStateID(int tripStateID)
	{
		this.tripStateID = tripStateID;
	}
}
