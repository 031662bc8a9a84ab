/*
 * Holds the data of one past trip. TripHistoryList builds one from each JSON trip and later reads
 * it back through the getters to fill the extras for TripHistoryDetails. Its values are set only
 * in the constructor, since the class has no setters.
 */
package assist.taxiguardianpro.android;

public class TripHistoryItem {
	
	private int tripID;
	private String tripFromAddress;
	private String tripToAddress;
	private String tripEndDate;
	private int taxiUserID;
	private String taxiUserFullName;
	private String taxiUserPhone;
	private String carBrand;
	private String carModel;
	private String carPlate;
	
	//Getters
	public int getTripID(){
		return tripID;
	}
	
	public String getTripFromAddress(){
		return tripFromAddress;
	}
	
	public String getTripToAddress(){
		return tripToAddress;
	}
	
	public String getTripEndDate(){
		return tripEndDate;
	}
	
	public int getTaxiUserID(){
		return taxiUserID;
	}
	
	public String getTaxiUserFullName(){
		return taxiUserFullName;
	}
	
	public String getTaxiUserPhone(){
		return taxiUserPhone;
	}
	
	/**
	 * Returns carBrand; TripHistoryList uses it to fill the "carBrand" extra.
	 */
	public String getCarTrade(){
		return carBrand;
	}
	
	public String getCarModel(){
		return carModel;
	}
	
	public String getCarPlate(){
		return carPlate;
	}


	//Constructor
	public TripHistoryItem(int iTripID, int iTaxiUserID, String iTaxiUserFullName, String iTripFromAddress, String iTripToAddress, String iTripEndDate, String iTaxiUserPhone,
			               String iCarModel, String iCarBrand, String iCarPlate) {
		
		// In the parameter list the car model comes before the brand, so callers must pass model,
		// brand and then plate in that order or the two values swap.
		tripID = iTripID;
		tripFromAddress = iTripFromAddress;
		tripToAddress = iTripToAddress;
		tripEndDate = iTripEndDate;
		taxiUserID = iTaxiUserID;
		taxiUserFullName = iTaxiUserFullName;
		taxiUserPhone = iTaxiUserPhone;
		carBrand = iCarBrand;
		carModel = iCarModel;
		carPlate = iCarPlate;
	}
}
