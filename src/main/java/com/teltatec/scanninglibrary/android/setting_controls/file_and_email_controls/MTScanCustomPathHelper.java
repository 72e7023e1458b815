/*
 * Expands path templates built from bracketed tokens such as "[Date]" or "[City]" into plain text.
 * toToken and parseValueType convert between PathValues and tokens, and getLabel gives a localized
 * name for each. expandTemplate walks the template and substitutes each token, using resolveValue
 * or the passed document name and city. When a template holds [City], buildPathAsync first checks
 * location settings through requestLocation, then gets one fix through requestSingleLocation, and
 * delivers the expanded path as msg.obj to the caller's Handler. Its fallbacks use the literal
 * "City". The static locationResolved flag lets only the first of a location result or the timeout
 * reply.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import unnamed.LocationServices;
import unnamed.DeviceInfo;
import unnamed.FailureListener;
import unnamed.SettingsSuccessListener;
import unnamed.LocationCallbackImpl;
import unnamed.LocationTimeoutTask;
import unnamed.NetworkUtils;

public abstract class MTScanCustomPathHelper {

	/**
	 * Reset to false by each requestSingleLocation call and set true by whichever of its result or
	 * timeout handlers runs first, so later ones send nothing. Being static, one flag serves every
	 * request.
	 */
	public static boolean locationResolved;

	public enum PathValues {
		DATE, MONTH, DAY, YEAR, TIME, SECONDS, FILENAME, CITY, DEVICE_MODEL, DOCUMENT_NAME
	}

	/**
	 * FILENAME has no case here, so it yields an empty label.
	 */
	public static String getLabel(PathValues value, Context context){
		switch (value) {
			case DATE:
				return context.getString(R.string.date);
			case DAY:
				return context.getString(R.string.day);
			case TIME:
				return context.getString(R.string.time);
			case MONTH:
				return context.getString(R.string.month);
			case SECONDS:
				return context.getString(R.string.seconds);
			case YEAR:
				return context.getString(R.string.year);
			case CITY:
				return context.getString(R.string.city);
			case DEVICE_MODEL:
				return context.getString(R.string.device_name);
			case DOCUMENT_NAME:
				return context.getString(R.string.document_name);
			default:
				return "";
		}
	}

	public static String toToken(PathValues value) {
		switch (value) {
			case DATE:
				return "[Date]";
			case DAY:
				return "[Day]";
			case TIME:
				return "[Time]";
			case MONTH:
				return "[Month]";
			case SECONDS:
				return "[Seconds]";
			case FILENAME:
				return "[Filename]";
			case YEAR:
				return "[Year]";
			case CITY:
				return "[City]";
			case DEVICE_MODEL:
				return "[DeviceModel]";
			case DOCUMENT_NAME:
				return "[DocumentName]";
			default:
				return "";
		}
	}

	/**
	 * Matching is exact and case-sensitive. "[Filename]", which toToken produces, is not listed,
	 * so like any other unknown text it yields null.
	 */
	public static PathValues parseValueType(String string) {
		switch (string) {
			case "[Date]":
				return PathValues.DATE;
			case "[Day]":
				return PathValues.DAY;
			case "[Time]":
				return PathValues.TIME;
			case "[Month]":
				return PathValues.MONTH;
			case "[Seconds]":
				return PathValues.SECONDS;
			case "[Year]":
				return PathValues.YEAR;
			case "[City]":
				return PathValues.CITY;
			case "[DeviceModel]":
				return PathValues.DEVICE_MODEL;
			case "[DocumentName]":
				return PathValues.DOCUMENT_NAME;
				default:
					return null;
		}
	}

	/**
	 * Requires each '[' to be followed by its ']' with no stray ']' before it, or the substring
	 * bounds are invalid. Example: "Scan [Date] by [City]" with city "Paris" counts 2 tokens. Pass
	 * 0 appends "Scan " plus the date and leaves " by [City]". Pass 1 appends " by Paris" and
	 * leaves "", which is appended as the tail.
	 */
	public static String expandTemplate(Context context, String rawValue, String documentName, String city){
		int totalValues;
		// Counts '[' characters by how much the length drops when they are removed; each one
		// drives one loop pass.
		totalValues = rawValue.length() - rawValue.replace("[", "").length();
		String parsedString = "";
		// With no '[' the template is returned unchanged.
		if(totalValues != 0){
			for(int x = 0; x < totalValues; x = x+1){
				int startIndex = rawValue.indexOf("[");
				int endIndex = rawValue.indexOf("]");
				parsedString += rawValue.substring(0, startIndex);
				String tagType = rawValue.substring(startIndex, endIndex+1);
				// Document name and city come from the arguments, not resolveValue, so a null
				// argument is appended as the text "null".
				if(parseValueType(tagType) == PathValues.DOCUMENT_NAME){
					parsedString += documentName;
				}
				else if(parseValueType(tagType) == PathValues.CITY){
					parsedString += city;
				}
				else{
					// An unknown token contributes nothing, but the text around it is kept.
					parsedString += (parseValueType(tagType) == null ? "" : resolveValue(parseValueType(tagType), context));
				}
				rawValue = rawValue.substring(endIndex+1, rawValue.length());
				// Text after the last token is appended only on the final pass.
				if(x == totalValues-1){
					parsedString += rawValue;
				}
			}
			rawValue = parsedString;
		}
		return rawValue;
	}

	/**
	 * Each call reads the current clock, so tokens resolved in separate calls can straddle a
	 * second or minute boundary.
	 */
	public static String resolveValue(PathValues value, Context context) {
		switch (value) {
			case DATE:
				java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
                        Locale.getDefault());
				Date currentDateTime = new Date();
				// Any '/' in the medium-style date becomes '-', so the date adds no path
				// separator.
				return dateFormat.format(currentDateTime).replace("/", "-");
			case DAY:
				return formatCurrentTime("dd");
			case MONTH:
				// "LL" is the stand-alone month as two digits, e.g. "03".
				return formatCurrentTime("LL");
			case YEAR:
				return formatCurrentTime("yyyy");
			case TIME:
				java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT,
                        Locale.getDefault());
				Date currentTime = new Date();
				return timeFormat.format(currentTime);
			case SECONDS:
				return formatCurrentTime("ss");
			case CITY:
				// CITY here is the stored "default_city_value" preference, defaulting to "City".
				// expandTemplate never reaches this case because it uses its own city argument.
				return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("default_city_value", "City");
			case DEVICE_MODEL:
				return DeviceInfo.getDeviceModel();
			default:
				return "";
		}
	}

	/**
	 * Builds a new SimpleDateFormat in the default locale on each call; e.g. "yyyy" gives a
	 * four-digit year.
	 */
	public static String formatCurrentTime(String format){
		Calendar c = Calendar.getInstance();
		Date d = c.getTime();
		return new SimpleDateFormat(format, Locale.getDefault()).format(d);
	}

	/**
	 * Only checks whether device settings satisfy a high-accuracy request with a 6 s interval and
	 * a 3 s fastest interval; it fetches no location itself. A failed check goes to failureHandler
	 * through FailureListener, and success goes to SettingsSuccessListener with requestCode and
	 * successHandler.
	 */
	public static void requestLocation(Activity context, Handler successHandler, Handler failureHandler, int requestCode){
		ArrayList<LocationRequest> locationRequests = new ArrayList<>();
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(6 * 1000);
		locationRequest.setFastestInterval(3 * 1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequests.add(locationRequest);
		LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build();
		Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(context).checkLocationSettings(locationSettingsRequest);
		result.addOnFailureListener(context, new FailureListener(failureHandler));
		SettingsSuccessListener settingsListener = new SettingsSuccessListener(requestCode, context, successHandler);
		// registers the listener on the main thread, bound to the activity's lifecycle
		result.addOnSuccessListener(context, settingsListener);
	}

	/**
	 * Sends the expanded path to finishHandler as msg.obj. Without a [City] tag it expands at
	 * once. Without fine location permission it uses the literal "City".
	 */
	public static void buildPathAsync(final Activity context, final String documentName, final String rawValue, final Handler finishHandler){
		if(rawValue.contains("[City]")){
			// Runs once the settings check succeeds. It asks requestSingleLocation for one fix and
			// replies with the found city or "City".
			final Handler requestCityHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					final Handler cityFoundHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// A success message's obj is taken as the city name.
							final String city = (String)msg.obj;
							String expandedPath = expandTemplate(context, rawValue, documentName, city);
							Message message = Message.obtain();
							message.obj = expandedPath;
							finishHandler.sendMessage(message);
							return false;
						}
					});
					final Handler cityFailedHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// The failure message's content is ignored.
							String expandedPath = expandTemplate(context, rawValue, documentName, "City");
							Message message = Message.obtain();
							message.obj = expandedPath;
							finishHandler.sendMessage(message);
							return false;
						}
					});
					requestSingleLocation(context, cityFoundHandler, cityFailedHandler);
					return false;
				}
			});
			Handler locationErrorHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// Replies only when no network is available. Otherwise this handler sends
					// nothing to finishHandler.
					if(!NetworkUtils.isNetworkAvailable(context)){
						String expandedPath = expandTemplate(context, rawValue, documentName, "City");
						Message message = Message.obtain();
						message.obj = expandedPath;
						finishHandler.sendMessage(message);
					}
					return false;
				}
			});
			if(MTScanPermissionsHandler.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)){
				// -1 is passed on as the request code for SettingsSuccessListener.
				requestLocation(context, requestCityHandler, locationErrorHandler, -1);
			}
			else{
				String expandedPath = expandTemplate(context, rawValue, documentName, "City");
				Message message = Message.obtain();
				message.obj = expandedPath;
				finishHandler.sendMessage(message);
			}

		}
		else{
			// No [City] token is present, so the empty city is never used.
			String expandedPath = expandTemplate(context, rawValue, documentName, "");
			Message message = Message.obtain();
			message.obj = expandedPath;
			finishHandler.sendMessage(message);

		}
	}

	/**
	 * Requests high-accuracy updates and forwards only the first outcome. locationResultHandler
	 * passes msg.obj as the city to successHandler, and a 30 s timer sends arg1 -2 to
	 * failureHandler. Without fine location permission it returns without messaging either
	 * handler.
	 */
	public static void requestSingleLocation(final Context context, final Handler successHandler, final Handler failureHandler){
		locationResolved = false;
		// One permit makes the check and set of locationResolved a single step between the result
		// and timeout handlers.
		final Semaphore taskSemaphore = new Semaphore(1);
		final Handler locationResultHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					taskSemaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only the first result is forwarded; later ones are dropped but still set the
				// flag.
				if(!locationResolved){
					String city = (String)msg.obj;
					Message message = Message.obtain();
					message.obj = city;
					successHandler.sendMessage(message);
				}
				locationResolved = true;
				taskSemaphore.release();
				return false;
			}
		});
		if(MTScanPermissionsHandler.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
			final LocationCallback locationCallback = new LocationCallbackImpl(context, successHandler, locationResultHandler, failureHandler, fusedLocationClient);
			Handler locationTimeoutHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					try {
						taskSemaphore.acquire();
						if(!locationResolved){
							Message message = Message.obtain();
							message.arg1 = -2;
							failureHandler.sendMessage(message);
						}
						locationResolved = true;
						// Updates are removed on timeout whether or not a result came first.
						fusedLocationClient.removeLocationUpdates(locationCallback);
						taskSemaphore.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return false;
				}
			});
			Timer timer = new Timer();
			// The task first runs after 30000 ms and repeats every 30000 ms; it receives the timer
			// as well.
			timer.schedule(new LocationTimeoutTask(locationTimeoutHandler, timer), 30000L, 30000L);
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(6000);
			locationRequest.setFastestInterval(3000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// A null looper makes callbacks arrive on the calling thread's looper.
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
		}
	}

	/**
	 * The template and the handler that gets its expanded path as msg.obj, shared by the two
	 * handlers that ScannerFormatUtils.resolveFileName passes to requestLocation.
	 */
	abstract static class PathCallback implements Handler.Callback {
		final Activity activity;
		final String rawValue;
		final String documentName;
		final Handler finishHandler;

		PathCallback(Activity activity, String rawValue, String documentName, Handler finishHandler) {
			this.activity = activity;
			this.rawValue = rawValue;
			this.documentName = documentName;
			this.finishHandler = finishHandler;
		}

		/**
		 * Expands with the given city and posts the path as msg.obj, the same steps buildPathAsync
		 * writes inline.
		 */
		void sendPath(String city) {
			Message message = Message.obtain();
			message.obj = expandTemplate(activity, rawValue, documentName, city);
			finishHandler.sendMessage(message);
		}
	}

	/**
	 * Gets the settings check's success, as buildPathAsync's requestCityHandler does: asks for the
	 * city and sends the path expanded with it, or with "City" when the location fails.
	 */
	public static class MTScanCustomPathHandler extends PathCallback {
		public MTScanCustomPathHandler(Activity activity, String rawValue, String documentName, Handler finishHandler) {
			super(activity, rawValue, documentName, finishHandler);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// The settings-success message is ignored. The success handler reads obj as the city,
			// and the failure handler substitutes "City".
			requestSingleLocation(activity, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					sendPath((String) msg.obj);
					return false;
				}
			}), new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					sendPath("City");
					return false;
				}
			}));
			// Returning false from a Handler.Callback lets the Handler's own handleMessage run
			// too.
			return false;
		}
	}

	/**
	 * Gets the settings check's failure, as buildPathAsync's locationErrorHandler does: sends the
	 * path with "City" only when no network is available.
	 */
	public static class MTScanCustomGPSHandler extends PathCallback {
		public MTScanCustomGPSHandler(Activity activity, String rawValue, String documentName, Handler finishHandler) {
			super(activity, rawValue, documentName, finishHandler);
		}

		@Override
		public boolean handleMessage(Message msg) {
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				sendPath("City");
			}
			return false;
		}
	}
}
