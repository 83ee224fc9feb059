package ro.solrobex.app.eroumobil.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ro.solrobex.app.eroumobil.MainActivity;
import ro.solrobex.app.eroumobil.R;
import ro.solrobex.app.eroumobil.requests.RequestManager;
import ro.solrobex.app.eroumobil.services.ForegroundServiceWrapper;

/**
 * Settings screen: a location-update switch, a receive-alerts switch, and a map where a long press
 * sends a new area position.
 */
public class SettingsFragment extends Fragment
{
	MapView mapView;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View newView = inflater.inflate(R.layout.fragment_settings, container, false);

		final TextView lastLocationUpdate = newView.findViewById(R.id.settings_last_update);
		// The placeholder is shown each time the view is created. Only a successful long-press
		// edit below replaces it with a timestamp.
		lastLocationUpdate.setText(getResources().getString(R.string.fragment_settings_last_location_update, "Necunoscut"));

		final Switch locationSwitch = newView.findViewById(R.id.settings_update_location);
		// The saved state is applied before the listener is attached, so this initial sync does
		// not start services or show a toast.
		locationSwitch.setChecked(MainActivity.getCheckLocationState());
		locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The flag is stored whether or not the user is logged in, but the service is only
				// started or stopped here for a logged-in user.
				MainActivity.setCheckLocationState(isChecked);

				// If user is logged in, handle the service manually
				if(MainActivity.getLoggedIn())
				{
					// If disabling location, stop background service
					if(isChecked == false)
					{
						getActivity().stopService(new Intent(getActivity(), ForegroundServiceWrapper.class));
					}
					else
					{
						// If enabling location, start background service
						getActivity().startService(new Intent(getActivity(), ForegroundServiceWrapper.class));

						// Prompt user to enable GPS if not already enabled
						MainActivity.showGPSEnableDialog(getActivity());
					}
				}

				if(isChecked)
				{
					Toast.makeText(getActivity(), "Ai activat actualizarea locatiei", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getActivity(), "Ai dezactivat actualizarea locatiei", Toast.LENGTH_SHORT).show();
				}

				// Save new state
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				sp.edit().putBoolean("key_location_check", isChecked).apply();
			}
		});


		final Switch receiveAlertsSwitch = newView.findViewById(R.id.settings_receive_alerts);
		receiveAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Change the area state server-side through the main WebView
				if(MainActivity.getReceiveAlertsState() != null && isChecked != MainActivity.getReceiveAlertsState())
				{
					// The switch stays disabled while the change is pending. Only the failure
					// branch below turns it back on.
					receiveAlertsSwitch.setEnabled(false);
					MainActivity.checkAreaActive = true;

					WebView wv = getActivity().findViewById(R.id.webview_main);
					if(wv != null)
					{
						wv.loadUrl("http://portal.example");
						Toast.makeText(getActivity(), "Se incearca schimbarea starii zonei...", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), "Nu s-a putut schimba starea zonei", Toast.LENGTH_SHORT).show();
						receiveAlertsSwitch.setEnabled(true);
						// Reverting makes isChecked equal the stored state again, so the guard
						// above stops this from looping.
						receiveAlertsSwitch.setChecked(!isChecked); // Restore old state
					}
				}
			}
		});

		// Load receive alerts state (app)
		Boolean receiveAlertsState = MainActivity.getReceiveAlertsState();
		// When the state is unknown, the switch is disabled and left at its layout default instead
		// of being guessed.
		if(receiveAlertsState == null)
		{
			receiveAlertsSwitch.setEnabled(false);
		}
		else
		{
			receiveAlertsSwitch.setChecked(receiveAlertsState);
		}

		mapView = newView.findViewById(R.id.mapView);
		if(mapView != null)
		{
			// The MapView needs the fragment's lifecycle calls forwarded to it, starting with
			// onCreate before getMapAsync.
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap map)
				{
					map.clear();

					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					map.setTrafficEnabled(false);
					map.setIndoorEnabled(false);
					map.setBuildingsEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(true);
					map.getUiSettings().setMyLocationButtonEnabled(false);
					map.getUiSettings().setScrollGesturesEnabled(true);
					MapsInitializer.initialize(getActivity().getApplicationContext());

					// Zoom 10 is the starting view. A successful edit zooms in to 15.
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(44.435512, 26.102536), 10f);
					map.moveCamera(cameraUpdate);

					map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
					{
						@Override
						public boolean onMarkerClick(Marker marker)
						{
							// Disable any action for marker
							return true;
						}
					});

					map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
					{
						/**
						 * Callback invoked when the map is longclicked
						 * @param latLng Coordinates of the point in which the longclick was performed
						 */
						@Override
						public void onMapLongClick(LatLng latLng)
						{
							if(MainActivity.getInternetConnection(getActivity()) == true)
							{
								WebView wv = getActivity().findViewById(R.id.webview_main);

								// Edit area
								if(RequestManager.editLocation(MainActivity.erouAreaId, (float)latLng.latitude, (float)latLng.longitude, wv) == true)
								{
									// If edit was a success, remember the sent location and its time
									Date calendarTime = Calendar.getInstance().getTime();
									Fragment settingsFr = getFragmentManager().findFragmentByTag("FR_SETTINGS");

									MainActivity.lastSentLocation = new Location("");
									MainActivity.lastSentLocation.setLatitude(latLng.latitude);
									MainActivity.lastSentLocation.setLongitude(latLng.longitude);
									// Milliseconds since the epoch, taken from the same instant as
									// the displayed text.
									MainActivity.lastLocationUpdateTime = calendarTime.getTime();

									// If fragment settings is currently visible, also update text
									if(settingsFr != null && settingsFr.isVisible())
									{
										TextView lastLocationUpdate = settingsFr.getActivity().findViewById(R.id.settings_last_update);

										// Update only if text area is available
										if(lastLocationUpdate != null)
										{
											// Day.month.year with a 24-hour clock, in the device
											// locale.
											SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
											lastLocationUpdate.setText(getResources().getString(R.string.fragment_settings_last_location_update, df.format(calendarTime)));
										}
									}

									// Update map center
									CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 15);
									// Clearing first keeps exactly one marker and one circle on
									// the map.
									map.clear();
									map.animateCamera(cameraUpdate);
									map.addMarker(new MarkerOptions()
											.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
											.position(new LatLng(latLng.latitude, latLng.longitude)));
									map.addCircle(new CircleOptions()
											.center(new LatLng(latLng.latitude, latLng.longitude))
											.radius(1000)
											.strokeColor(0x9E004DE8)
											.fillColor(0x22004DE8));
								}
								else
								{
									// Couldn't edit area, report to user
									Toast.makeText(getActivity(), "Eroare: Asigura-te ca te-ai autentificat", Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								// Notify no connection
								Toast.makeText(getActivity(), "Actualizare esuata: Nu exista conexiune la internet", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		}

		return newView;
	}

	/**
	 * Forwarded to the MapView, as with onPause and onDestroy.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if(mapView != null)
		{
			mapView.onResume();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}
}
