/*
 * Stand-in part (stubs/backend): the in-memory store of the backend stand-in. It holds the
 * accounts, sessions, trips, taxis and everything the app sent, starting from seed.txt (loaded
 * from the classpath beside this class). Tests read these fields to check what the service holds.
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

	public static class User {
		public int userID;
		public String prefix, mobile, password, firstName, lastName, email, dni, address = "", contactName = "",
				contactNumber = "", imageName = "0", favorites = "", pushRegistrationID = "", recoveryCode;
		public Double lat, lng; // last position sent
	}

	public static class Session {
		public String sessionID;
		public int userID;
		public long lastUsed;
	}

	public static class Taxi {
		public int userID, votes;
		public String firstName, lastName, phone, brand, model, plate, licence, company;
		public double calificationUser, calificationCar, lat, lng;
		public Trip trip; // the trip it is on, null when free

		public String name() {
			return firstName + " " + lastName;
		}

		public String car() {
			return brand + " " + model + " " + plate;
		}
	}

	public static class Trip {
		public int tripID, userID, state = 1, partnerCompanyID, retries, calificationTrip, calificationCar,
				calificationTaxiUser;
		public double fromLat, fromLng;
		public Double toLat, toLng;
		public String fromAddress, toAddress, accountCode, reference, cancelReason, externalTaxiInfo;
		public String date, time, tripType; // set for scheduled trips only
		public boolean outOfCapital;
		public Taxi taxi; // kept after the trip ends, for the history
		public Date ended;
	}

	public static class Company {
		public int partnerCompanyID;
		public String name;
	}

	public static class City {
		public String name;
		public double lat, lng;
	}

	public static class Location {
		public int userID;
		public double latitude, longitude, speed;
		public String datetime;
	}

	public static class ContactMessage {
		public int userID;
		public String contactNum, msg;
	}

	/** A push the service would send to the trip's passenger; trip is the GCM "trip" extra. */
	public static class Push {
		public long pushEventID;
		public int userID;
		public String registrationID, trip;
		public boolean received;
	}

	public static class Image {
		public String type;
		public byte[] bytes;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	public final Map<Integer, Trip> trips = new LinkedHashMap<>();
	public final Map<Integer, Taxi> taxis = new LinkedHashMap<>();
	public final List<Company> companies = new ArrayList<>();
	public final List<City> cities = new ArrayList<>();
	public final Map<String, String> parameters = new LinkedHashMap<>();
	public final Map<String, String> texts = new HashMap<>();
	public final List<ContactMessage> contactMessages = new ArrayList<>();
	public final List<Location> locations = new ArrayList<>();
	public final List<Push> pushes = new ArrayList<>();
	public final List<Long> pushesReceived = new ArrayList<>(); // pushEventIDs as acknowledged, 0 included
	public final List<String> registrationFailures = new ArrayList<>();
	public final Map<String, Image> images = new LinkedHashMap<>();
	public int version;
	int nextUserID = 1, nextTripID = 1, nextPushID = 1, nextImage = 1;

	Store() throws IOException {
		InputStream in = Store.class.getResourceAsStream("seed.txt");
		if (in == null)
			throw new IOException("backend/seed.txt is not on the classpath");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "param": parameters.put(f[1], f[2]); break;
				case "text": texts.put(f[1], f[2]); break;
				case "version": version = Integer.parseInt(f[1]); break;
				case "city":
					City c = new City();
					c.name = f[1];
					c.lat = Double.parseDouble(f[2]);
					c.lng = Double.parseDouble(f[3]);
					cities.add(c);
					break;
				case "company":
					Company p = new Company();
					p.partnerCompanyID = Integer.parseInt(f[1]);
					p.name = f[2];
					companies.add(p);
					break;
				case "taxi":
					Taxi t = new Taxi();
					t.userID = Integer.parseInt(f[1]);
					t.firstName = f[2];
					t.lastName = f[3];
					t.phone = f[4];
					t.brand = f[5];
					t.model = f[6];
					t.plate = f[7];
					t.licence = f[8];
					t.company = f[9];
					t.calificationUser = Double.parseDouble(f[10]);
					t.calificationCar = Double.parseDouble(f[11]);
					t.votes = Integer.parseInt(f[12]);
					t.lat = Double.parseDouble(f[13]);
					t.lng = Double.parseDouble(f[14]);
					taxis.put(t.userID, t);
					break;
				case "user":
					User u = new User();
					u.userID = nextUserID++;
					u.prefix = f[1];
					u.mobile = f[2];
					u.password = f[3];
					u.firstName = f[4];
					u.lastName = f[5];
					u.email = f[6];
					u.dni = f[7];
					u.contactName = f[8];
					u.contactNumber = f[9];
					users.put(u.userID, u);
					break;
				default: throw new IOException("seed.txt: unknown record " + line);
				}
			}
		}
	}
}
