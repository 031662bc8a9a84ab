/*
 * Defines status enums whose constants each carry a fixed integer id, exposed through GetID. The
 * ids are set explicitly in each constructor rather than taken from ordinal(), so reordering or
 * inserting constants does not change the value of an existing one.
 */
package assist.taxiguardianpro.android.utils;

public class Constants 
{
	public static enum ServerStatus 
	{ 
	    /**
	     * ServerStatus ids start at 0, while the other enums here start at 1.
	     */
	    OK (0),
	    ValidationError (1),
	    GeneralError (2),
	    SessionExpired (3),
	    SessionAlive (4);
		
		private int id;
		
		ServerStatus(int id) 
		{ 
			this.id = id; 
		}
		
		public int GetID() 
		{ 
			return id; 
		}
	}
	
	public static enum UserStatus 
	{ 
		ONLINE (1),
		OFFLINE (2);

		private int id;

		UserStatus(int id) 
		{ 
			this.id = id; 
		}

		public int GetID() 
		{ 
			return id; 
		}
	}
	
	public static enum TaxiState
	{
		LIBRE (1),
		OCUPADO (2),
		ENCAMINO (3),
		NODIPONIBLE (4),
		SINCONEXION (5);
		
		private int id;

		TaxiState(int id) 
		{ 
			this.id = id; 
		}

		public int GetID() 
		{ 
			return id; 
		}
	}
	
	public static enum TripState 
	{
		PENDING (1),
		HOLDING (2),
		INPROGRESS (3),
		FINISHED (4),
		CANCEL (5),
		SYSTEMFINISHED (6),
		UNAVAILABLETAXI (7),
		TOEXTERNAL (8);
		
		private int id;
		
		TripState(int id)
		{
			this.id = id;
		}
		
		public int GetID()
		{
			return id;
		}
	};
	
	public Constants() { }
}
