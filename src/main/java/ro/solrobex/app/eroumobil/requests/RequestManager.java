package ro.solrobex.app.eroumobil.requests;

import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Each request goes through a WebView, so it uses that WebView's cookies and the response is
 * loaded into it.
 */
public final class RequestManager
{
	/**
	 * Send POST data for edit at dashboard
	 * @param areaId ErouMobil local ID
	 * @param latitude Latitude
	 * @param longitude Longitude
	 * @param wv WebView used to send POST request
	 */
	public static boolean editLocation(int areaId, float latitude, float longitude, WebView wv)
	{
		try
		{
			// Send only if an area ID exists and a WebView is available
			if(areaId != -1 && wv != null)
			{
				// The form marks every weekday, the full 00:00-23:59 interval and the area as
				// active. Id selects which area is edited.
				wv.postUrl(
						"http://portal.example/areas/dashboard/Edit",
						("Location=" + URLEncoder.encode("ErouMobil", "UTF-8") +
								"&Label=" + URLEncoder.encode("eroumobil", "UTF-8") +
								"&Lat=" + URLEncoder.encode(Float.toString(latitude), "UTF-8") +
								"&Lon=" + URLEncoder.encode(Float.toString(longitude), "UTF-8") +
								"&MondaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&TuesdaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&WednesdaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&ThursdaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&FridaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&SaturdaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&SundaySelected=" + URLEncoder.encode("true", "UTF-8") +
								"&IntervalStart=" + URLEncoder.encode("00:00", "UTF-8") +
								"&IntervalEnd=" + URLEncoder.encode("23:59", "UTF-8") +
								"&Id=" + URLEncoder.encode(Integer.toString(areaId), "UTF-8") +
								"&IsActive=" + URLEncoder.encode("true", "UTF-8")).getBytes());

				// true means the POST was queued in the WebView. postUrl does not wait for or
				// report the server's reply.
				return true;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// Ignore this exception
		}

		// Also reached if UTF-8 encoding throws, which Java always supports.
		return false;
	}

	/**
	 * Log user out of his account
	 *
	 * @param wv WebView used to navigate to url
	 */
	public static void logout(WebView wv)
	{
		// wv must not be null. There is no check here.
		wv.loadUrl("http://portal.example/logout/index");
	}

	/**
	 * Toggle area alert status
	 *
	 * @param wv WebView used to navigate to url
	 */
	public static void toggleAreaState(WebView wv)
	{
		// The fallback equals the encoded value, since "eroumobil" needs no escaping.
		String postData = "area=eroumobil";

		try
		{
			postData = "area=" + URLEncoder.encode("eroumobil", "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Ignore
		}

		wv.postUrl("http://portal.example/areas/dashboard/ToggleAvailability",
				postData.getBytes());
	}

	/**
	 * Create new area for user
	 *
	 * @param wv WebView used to navigate to url
	 */
	public static boolean createArea(WebView wv)
	{
		try
		{
			if(wv != null)
			{
				// The create form uses fixed coordinates, asks the server to disable existing
				// areas, and sends no Id. editLocation is what sends a chosen position.
				wv.postUrl(
					"http://portal.example/areas/dashboard/Create",
					("Location=" + URLEncoder.encode("ErouMobil", "UTF-8") +
					"&Label=" + URLEncoder.encode("eroumobil", "UTF-8") +
					"&Lat=" + URLEncoder.encode(Float.toString((float) 43.41479), "UTF-8") +
					"&Lon=" + URLEncoder.encode(Float.toString((float) 34.214905), "UTF-8") +
					"&MondaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&TuesdaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&WednesdaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&ThursdaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&FridaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&SaturdaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&SundaySelected=" + URLEncoder.encode("true", "UTF-8") +
					"&disableExistingAreas=" + URLEncoder.encode("true", "UTF-8") +
					"&IntervalStart=" + URLEncoder.encode("00:00", "UTF-8") +
					"&IntervalEnd=" + URLEncoder.encode("23:59", "UTF-8")).getBytes());

				return true;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// Ignore this exception
		}

		return false;
	}
}
