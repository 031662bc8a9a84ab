/*
 * Keeps one process-wide list of server URLs and an index into it, persisted as a comma-joined
 * string plus an int in private shared preferences. getInstance creates the single instance and
 * reloads any stored list into it. The public JSONArray overload replaces the list with a weighted
 * random ordering of servers, resets the index to 0 and writes both back. Every fill and save path
 * acts only once the instance exists, so getInstance must run first; clearServer erases both keys
 * and drops the instance.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {

	/**
	 * Server URLs in the order they are to be tried; null until filled, which getCurrentServer
	 * reports as an empty string.
	 */
	private String[] servers;

	/**
	 * Index into servers; it is never checked against the array length, so callers must keep it in
	 * range.
	 */
	private int currentServer;

	private static Server instance = null;

	private static String LIST_SERVERS = "assist.taxiguardianpro.android.LIST_SERVERS";

	private static String CURRENT_SERVER = "assist.taxiguardianpro.android.CURRENT_SERVER";

	private Server() {
	}

	/**
	 * The instance is assigned before fillServers runs because the fill overloads do nothing while
	 * instance is null. A JSON error here is only printed, leaving an instance without servers.
	 */
	public static synchronized Server getInstance(Context appContext) {
		if (instance == null) {
			instance = new Server();
			try {
				fillServers(appContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * Returns true whenever a list is stored, even an empty one; a missing index defaults to 0.
	 * The stored string ends in a comma, which split drops: "a,b," becomes [a, b].
	 */
	public static boolean fillServers(Context appContext) throws JSONException {
		boolean serverFound = false;
		SharedPreferences prefs = appContext.getSharedPreferences(
				"assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		String jsonServers = prefs.getString(LIST_SERVERS, null);
		int currentServer = prefs.getInt(CURRENT_SERVER, 0);

		if (jsonServers != null) {
			String[] strServers = jsonServers.split(",");
			Log.i("Server", "fillServer json found: " + strServers);
			fillServers(appContext, strServers, currentServer, false);
			serverFound = true;
		} else {
			Log.i("Servers", "fillServers json not found");
		}

		return serverFound;
	}

	public static void fillServers(Context appContext, JSONArray jsonData)
			throws JSONException {
		fillServers(appContext, jsonData, true);
	}

	/**
	 * currentServer is reset to 0 because the array comes back in a freshly drawn order. If the
	 * draw yields null, servers becomes null.
	 */
	private static void fillServers(Context appContext, JSONArray jsonData,
			boolean saveInstance) throws JSONException {
		if (instance != null) {
			String[] strServers = getServersRandomlyWeighted(jsonData);
			instance.currentServer = 0;
			instance.setServers(strServers);

			if (saveInstance) {
				saveInstance(appContext);
			}
		}
	}

	private static void fillServers(Context appContext, String[] strServers,
			int currentServer, boolean saveInstance) throws JSONException {
		if (instance != null) {
			instance.currentServer = currentServer;
			instance.setServers(strServers);

			if (saveInstance) {
				saveInstance(appContext);
			}
		}
	}

	/**
	 * Requires the context to be the ApplicationState application. Putting null removes a key, so
	 * isServerCached then returns false and a later getInstance builds an instance with no
	 * servers.
	 */
	public static void clearServer(Context appContext) {
		ApplicationState appState = (ApplicationState) appContext;
		SharedPreferences prefs = appState.getSharedPreferences(
				"assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(LIST_SERVERS, null);
		prefsEditor.putString(CURRENT_SERVER, null);
		prefsEditor.commit();

		instance = null;
		Log.i("Server", "clearServer");
	}

	public static boolean isServerCached(Context appContext) {
		boolean result = false;
		ApplicationState appState = (ApplicationState) appContext;
		SharedPreferences prefs = appState.getSharedPreferences(
				"assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
		result = (prefs.getString(LIST_SERVERS, null) != null);

		return result;
	}

	/**
	 * Writes each URL followed by a comma, plus the index; nothing is saved before getInstance has
	 * created the instance.
	 */
	public static void saveInstance(Context appContext) throws JSONException {
		if (instance != null) {
			String[] strServers = instance.servers;

			ApplicationState appState = (ApplicationState) appContext;
			SharedPreferences prefs = appState.getSharedPreferences(
					"assist.taxiguardianpro.android.SHARED_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; strServers != null && i < strServers.length; i++) {
				sb.append(strServers[i]).append(",");
			}
			prefsEditor.putString(LIST_SERVERS, sb.toString());
			prefsEditor.putInt(CURRENT_SERVER, instance.currentServer);
			prefsEditor.commit();

			Log.i("Server", "saveInstance");
		}
	}

	/**
	 * Returns null when the array is empty or any entry lacks serverID or availability; when a
	 * drawn entry lacks url, the array built so far is returned with empty slots. Exceptions are
	 * swallowed. The entries of the passed array are modified in place.
	 */
	private static String[] getServersRandomlyWeighted(
			JSONArray connectionsJson) {
		String[] result = null;
		int cant = 0;

		try {
			// Entry count per serverID; its size is the number of distinct servers and so the
			// length of the result.
			Map<Integer, Integer> serversConnections = new HashMap<Integer, Integer>();
			JSONObject svr;
			int serverID;
			double s, availability;
			if (connectionsJson.length() > 0) {
				for (int i = 0; i < connectionsJson.length(); i++) {
					serverID = connectionsJson.getJSONObject(i).getInt(
							"serverID");
					if (serversConnections.containsKey(serverID)) {
						serversConnections.put(serverID,
								serversConnections.get(serverID) + 1);
					} else {
						serversConnections.put(serverID, 1);
					}
				}

				s = 0;

				// Dividing by the entry count makes a server's total weight the mean availability
				// of its entries. Example: server 1 twice at 0.6 and server 2 once at 0.8 give
				// 0.3, 0.3 and 0.8, s = 1.4, so server 2 is drawn first with probability about
				// 0.57.
				for (int i = 0; i < connectionsJson.length(); i++) {
					svr = connectionsJson.getJSONObject(i);
					availability = svr.getDouble("availability") / serversConnections
							.get(svr.getInt("serverID"));
					svr.put("availability", availability);
					s += availability;
				}
				// When every availability is zero, each server gets a total of 0.01 spread over
				// its entries, so all servers get an equal chance.
				if (s == 0) {
					for (int i = 0; i < connectionsJson.length(); i++) {
						svr = connectionsJson.getJSONObject(i);
						svr.put("availability",
								0.01 / serversConnections.get(svr.getInt("serverID")));
						s += svr.getDouble("availability");
					}
				}

				for (int i = 0; i < connectionsJson.length(); i++) {
					svr = connectionsJson.getJSONObject(i);
					svr.put("probability", (svr.getDouble("availability") / s));
				}

				Random r = new Random();
				int retries = 0;
				double rndSvr;

				result = new String[serversConnections.size()];
				int location;
				float sum;
				// Picks are drawn with replacement, and a draw that lands on an already picked
				// server is wasted. The 300 retry cap ends the loop; the result then keeps only
				// the servers that were drawn.
				do {
					rndSvr = r.nextFloat();
					sum = 0;
					location = -1;
					// Walks the cumulative probabilities until they pass the draw, which lies in
					// [0, 1).
					for (int i = 0; i < connectionsJson.length(); i++) {
						sum += connectionsJson.getJSONObject(i).getDouble(
								"probability");

						if (rndSvr < sum) {
							location = i;

							break;
						}
					}

					// Rounding can leave the final sum just below the draw; the last entry then
					// takes it.
					if (location == -1) {
						location = connectionsJson.length() - 1;
					}
					if (connectionsJson.getJSONObject(location).getString("url") != "") {
						serverID = connectionsJson.getJSONObject(location)
								.getInt("serverID");
						result[cant] = connectionsJson.getJSONObject(
								location).getString("url");

						// an already picked server gets an empty url so it is not chosen again
						for (int i = 0; i < connectionsJson.length(); i++) {
							if (connectionsJson.getJSONObject(i).getInt(
									"serverID") == serverID) {
								connectionsJson.getJSONObject(i).put("url", "");
							}
						}
						cant++;
					}
					retries++;
				} while (cant < serversConnections.size() && retries < 300);
				// Trims the slots left unfilled when the retry cap ended the loop early.
				result = Arrays.copyOf(result, cant);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public String getCurrentServer() {
		// Returns the empty string rather than null before any list is set.
		return (servers == null) ? "" : servers[currentServer];
	}

	/**
	 * Changes only the in-memory index; saveInstance must be called to persist it.
	 */
	public void setCurrentServer(int currentServer) {
		this.currentServer = currentServer;
	}

	public void setServers(String[] servers) {
		this.servers = servers;
	}
}
