package com.dallaria.sorensen;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Background task that sets the disabled flag on every airspace in the list according to the
 * filter.
 */
class AirspaceFilterTask extends ProgressTask {

	private final ArrayList<Airspace> airspaceList;
	private ArrayList<Airspace> filteredAirspaces;
	private final Counters filter;
	private final boolean collectResults;
	
	AirspaceFilterTask(Activity activity, String tag, ArrayList<Airspace> aSpcList, 
			Counters fltr, boolean collect) {
		super(activity, tag, null);
		airspaceList = aSpcList;
		filteredAirspaces = null;
		filter = fltr;
		collectResults = collect;
		deviceName = "Airspace filter";
	}
	
	@Override
	protected Integer doInBackground(Integer... intervals) {
		// An empty list returns before filteredAirspaces is created, so showAirspaceList receives
		// null.
		if (airspaceList.size() == 0)
			return 0;
		
		// Scan the list of airspaces and set the "disabled" flag of each as we go along.
		publishProgress(statusKey, "Scanning airspace list");

		filteredAirspaces = new ArrayList<Airspace>();
		double lon0 = 0.0, lat0 = 0.0;
		if (filter.centreRadius) {
			// User has chosen a particular airspace in the list; the reference point is the
			// centre of the bounding box of its boundary points.
			ArrayList<GeoPoint> group = RouteEncoder.getBoundaryPoints(airspaceList.get(filter.centreIndex));	
			// With no boundary points, the seeds cancel and the centre works out as 0 on both axes.
			double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE, minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
			for (int i=0; i<group.size(); i++) {
				if (group.get(i).longitude > maxx)
					maxx = group.get(i).longitude;
				if (group.get(i).longitude < minx)
					minx = group.get(i).longitude;
				if (group.get(i).latitude > maxy)
					maxy = group.get(i).latitude;
				if (group.get(i).latitude < miny)
					miny = group.get(i).latitude;
			}
			lon0 = 0.5*(maxx + minx);
			lat0 = 0.5*(maxy + miny);
		}
		else {
			// Reference point taken from the filter settings.
			lon0 = filter.maxLat;
			lat0 = filter.maxLon;
		}

		int total = airspaceList.size();
		int active = 0;
		int disabled = 0;
		Airspace spc;
		for (int i=0; i<total; i++) {
			spc = airspaceList.get(i);
			// An airspace is active if ANY of its boundary points passes the position filter.
			// More outline points than the max-nodes limit, or an altitude at or above the limit, disables it.
			int isDisabled = 1;
			ArrayList<GeoPoint> boundaries = RouteEncoder.getBoundaryPoints(spc);	
			// An altitude equal to the limit also disables.
			if ((!filter.maxNodesSet || boundaries.size() <= filter.maxNodes) && 
					(!filter.maxAltitudeSet || spc.floorAltitude < filter.maxAltitude)) { 
				for (int j=0; j<boundaries.size(); j++) {
					// RouteEncoder keeps the latitude in GeoPoint.longitude, so lon and lon0 hold latitudes
					// and are checked against the filter's latitude limits.
					double lon = boundaries.get(j).longitude;
					double lat = boundaries.get(j).latitude;
					// Test for longitude and latitude inclusion if requested
					if (filter.boxMode) {
						// Both box edges are inclusive. A point matches only when lon1 <= lon2 and
						// lat1 <= lat2.
						if (lon >= filter.minLat && lon <= filter.maxLat && 
								lat >= filter.minLon && lat <= filter.maxLon) {
							isDisabled = 0;
							break;
						}
					} else if (filter.circleMode) 	{
						double dist = RouteFinder.vincentyDistance(lon, lat, lon0, lat0);
						if (dist <= filter.radius) {
							isDisabled = 0;
							break;
						}
					}
				}
			}
			// The flag is changed in place on the caller's objects, whether or not results are
			// collected.
			spc.state = isDisabled;
			// When collecting, the result holds every airspace, disabled ones included, not only
			// active ones.
			if (collectResults)
				filteredAirspaces.add(spc);
			if (isDisabled == 0)
				active++;
			else
				disabled++;
		}
		
		if (collectResults)
			publishProgress(statusKey, String.format(Locale.US, "%d airspaces, %d disabled", total, disabled));
		else
			publishProgress(statusKey, String.format(Locale.US, "%d airspaces collected", active));
		return 0;
	}
	
	@Override
    protected void onPostExecute(Integer result) {
    	finished = true;
		if (gpsDump != null)
			gpsDump.showAirspaceList(filteredAirspaces, null);
    	finishTask();
    }
    
	@Override
	protected void onProgressUpdate(String... progress) {
		String key = progress[0];
		String stage = progress[1];
		if (gpsDump != null)
			gpsDump.dispatchMessage(taskId, key, stage);
	}
	
	@Override
    protected void onCancelled() {           
		finished = true;
		cancelled = true;
        if (gpsDump != null) 
        	gpsDump.onCancelTask();
		finishTask();
    }
	
	/**
	 * gpsDump is used without a null check, so an activity must be attached before the task
	 * starts.
	 */
	@Override
	protected void onPreExecute() {
		gpsDump.onNoOp();
    }
	
	/**
	 * A task that finished while no activity was attached delivers its result when one attaches
	 * again.
	 */
	@Override
	public void attachActivity(Activity activity) {
		gpsDump = (GpsDump)activity;
		if (finished && gpsDump != null) {
			gpsDump.showAirspaceList(filteredAirspaces, null);
			finishTask();
		}
	}
}
