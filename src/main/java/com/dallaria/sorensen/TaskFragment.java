/*
 * Keeps shared working data in static fields behind a retained fragment: the route plan with its
 * points, the running ProgressTask, a TrackLog, an airspace list, a TransferState of waypoints and
 * several label holders. onCreate replaces every field with a new empty value, and because the
 * fields are static, all instances share them and creating any new TaskFragment discards what was
 * stored. Callers read and change the data through getters and setters; the plan methods tolerate
 * a missing plan and an index past the end, while the airspace and waypoint methods pass indexes
 * straight to ArrayList. updateTaskStatus moves the track log's task state between paired values.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

public class TaskFragment extends Fragment {

    /**
     * Default labels "Product" and "Status" with a count of zero; ListingLabels below has the same
     * fields and defaults.
     */
    static class LabelCounter {
        String productLabel;
        String statusLabel;
        int count;

        LabelCounter() {
            productLabel = "Product";
            statusLabel = "Status";
            count = 0;
        }

    }

    static class ListingLabels {
        String productLabel;
        String statusLabel;
        int count;

        ListingLabels() {
            productLabel = "Product";
            statusLabel = "Status";
            count = 0;
        }

    }

    /**
     * As LabelCounter, but also owns a Counters object created along with it.
     */
    static class LabelsWithTracker{
        String productLabel;
        String statusLabel;
        int count;
        Counters counters;

        LabelsWithTracker() {
            productLabel = "Product";
            statusLabel = "Status";
            count = 0;
            counters = new Counters();
        }
    }

    static class LabelPair{
        String productLabel;
        String statusLabel;

        LabelPair() {
            productLabel = "Product";
            statusLabel = "Status";
        }

    }

    /**
     * Static, so shared by all instances and outliving any one of them; the setters below, even
     * those written with this., replace these shared values.
     */
    private static Route currentPlan;
    private static ProgressTask activeTask;
    private static TrackLog trackLog;
    private static ArrayList<Airspace> entries;
    private static LabelPair labels;
    private static LabelsWithTracker tracker;
    private static String sessionTag;
    private static TransferState waypointList;
    private static ListingLabels tallies;
    private static LabelCounter counters;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        currentPlan = new Route();
        activeTask = null;
        trackLog = new TrackLog();
        waypointList = new TransferState();
        entries = new ArrayList<Airspace>();
        sessionTag = "";
        labels = new LabelPair();
        counters = new LabelCounter();
        tallies = new ListingLabels();
        tracker = new LabelsWithTracker();
        // Retains the fragment across activity recreation; the data itself would stay anyway since
        // it is static.
        setRetainInstance(true);
    }

    /**
     * Hands the given activity to the running task; does nothing when no task is set.
     */
    public void attachActivity(Activity activity) {
        if (activeTask != null) {
            activeTask.attachActivity(activity);
        }
    }


    public boolean hasActiveTask() {
        if (activeTask != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setActiveTask(ProgressTask inputTask) {
        activeTask = inputTask;
    }

    /**
     * Calls abort and then cancel(true); stopTask below only calls abort. Both clear the
     * reference, so hasActiveTask is false afterwards and a later attachActivity does nothing.
     */
    public void cancelTask() {
        if (activeTask != null) {
            activeTask.abort();
            activeTask.cancel(true);
            activeTask = null;
        }
    }

    public void stopTask() {
        if (activeTask != null) {
            activeTask.abort();
            activeTask = null;
        }
    }

    public ProgressTask getActiveTask() {
        return activeTask;
    }

    public String getActiveTaskName() {
        if (activeTask != null) {
            return activeTask.deviceName;
        }
        else {
            // Placeholder name used when no task is set.
            return "Void";
        }
    }

    public void setTracker(LabelsWithTracker labels) {
        tracker = labels;
    }

    public LabelsWithTracker getTracker() {
        return tracker;
    }

    public void setSessionTag(String input) {
        sessionTag = input;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    /**
     * Replaces an existing slot only, so ix must be in 0..size-1 or ArrayList throws; nothing is
     * appended.
     */
    public void setEntry(Airspace input, int ix) {
        entries.set(ix, input);
    }

    public void setEntries(ArrayList<Airspace> input) {
        entries = input;
    }

    public Airspace getEntry(int ix) {
        return entries.get(ix);
    }

    public ArrayList<Airspace> getEntries() {
        return entries;
    }

    /**
     * Null-tolerant because setEntries can store null; the other entry accessors do not check for
     * it.
     */
    public int getEntryCount() {
        if (entries == null) {
            return 0;
        }
        else {
            return entries.size();
        }
    }

    public void setTrackLog(TrackLog input) {
        trackLog = input;
    }

    public TrackLog getTrackLog() {
        return trackLog;
    }

    /**
     * Acts only when claimedTaskId is non-zero and matches the current task status id. trackLog
     * must be non-null.
     */
    public void updateTaskStatus(boolean turnpointAdvance, long claimedTaskId) {
        if(claimedTaskId == 0) {
            return;
        }

        if (trackLog.taskStatus.created != claimedTaskId) {
            return;
        }

        // Pairs 3/4 and 6/7 each map to their first member when turnpointAdvance is set and to the
        // second otherwise, so sourceType 4 with an advance becomes 3 and 3 without one becomes 4;
        // every other value stays as it is.
        int advancedState = 0;
        int nStatus = trackLog.taskStatus.sourceType;
        switch(nStatus) {
            case 3:
            case 4:
                advancedState = 4;
                if (turnpointAdvance) {
                    advancedState = 3;
                }
                trackLog.taskStatus.sourceType = advancedState;
                break;

            case 6:
            case 7:
                advancedState = 7;
                if (turnpointAdvance) {
                    advancedState = 6;
                }
                trackLog.taskStatus.sourceType = advancedState;
                break;

            default:
            {
                break;
            }
        }

        return;
    }

    public void setPlan(Route plan) {
        currentPlan = plan;
    }

    public Route getPlan() {
        return currentPlan;
    }

    public boolean hasPlan() {
        return currentPlan != null;
    }

    /**
     * Silently ignores a missing plan or an ix at or past the end; a negative ix still reaches set
     * and throws.
     */
    public void setPlanPoint(int ix, RoutePoint input) {
        boolean isOk = true;
        if (currentPlan == null) {
            isOk = false;
        }
        else if(ix >= currentPlan.waypoints.size()) {
            isOk = false;
        }
        if(isOk) {
            currentPlan.waypoints.set(ix, input);
        }
    }

    /**
     * Returns null instead of throwing for a missing plan or an ix at or past the end.
     */
    public RoutePoint getPlanPoint(int ix) {
        boolean isOk = true;

        if (currentPlan == null) {
            isOk = false;
        }
        else if (ix >= currentPlan.waypoints.size()) {
            isOk = false;
        }
        RoutePoint result = null;
        if (isOk) {
            result = currentPlan.waypoints.get(ix);
        }
        return result;
    }

    /**
     * With a current plan and keepCurrentName true, only source's name is copied in and the
     * current waypoints stay; otherwise the source object itself becomes the current plan and
     * stays shared with the caller.
     */
    public void mergePlan(Route source, boolean keepCurrentName) {
        if (currentPlan != null && keepCurrentName) {
            currentPlan.name = source.name;
        }
        else {
            currentPlan = source;
        }
    }

    public String getPlanName() {
        if (currentPlan != null) {
            return currentPlan.name;
        }
        else {
            return "";
        }
    }

    /**
     * Returns gateCount, or 0 when there is no plan.
     */
    public int getPlanGateCount() {
        if (currentPlan != null) {
            return currentPlan.gateCount;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns gateInterval, or 0 when there is no plan.
     */
    public int getPlanGateInterval() {
        if (currentPlan != null) {
            return currentPlan.gateInterval;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns startTime, or 0 when there is no plan.
     */
    public int getPlanStartTime() {
        if (currentPlan != null) {
            return currentPlan.startTime;
        }
        else {
            return 0;
        }
    }

    /**
     * Keeps the existing Route object and empties its name and waypoints; gate count, gate
     * interval and start time keep their values.
     */
    public void resetPlan() {
        if (currentPlan == null) {
            currentPlan = new Route();
        }
        else {
            currentPlan.name = "";
            currentPlan.waypoints.clear();
        }
    }

    /**
     * Also guards a null waypoint list, which setPlanPoint, getPlanPoint and removePlanPoint do
     * not check.
     */
    public int getPlanPointCount() {
        if (currentPlan != null && currentPlan.waypoints != null) {
            return currentPlan.waypoints.size();
        }
        else {
            return 0;
        }
    }

    public void removePlanPoint(int ix) {
        boolean isOk = true;
        if(currentPlan == null) {
            isOk = false;
        }
        else if(ix >= currentPlan.waypoints.size()) {
            isOk = false;
        }
        if( isOk ) {
            currentPlan.waypoints.remove(ix);
        }
    }

    /**
     * Swaps ix with the following point, so [A, B, C] with ix 0 becomes [B, A, C]; the last index,
     * or a list shorter than two, changes nothing.
     */
    public void moveRoutePointDown(int ix) {
        boolean isOk = true;

        if (currentPlan == null) {
            isOk = false;
        }
        else if (currentPlan.waypoints == null) {
            isOk = false;
        }
        else if (ix <= currentPlan.waypoints.size() - 2) {
            RoutePoint srcPoint = currentPlan.waypoints.get(ix);
            currentPlan.waypoints.remove(ix);
            currentPlan.waypoints.add(ix + 1, srcPoint);
        }
    }

    public void setCounters(LabelCounter input) {
        counters = input;
    }

    public LabelCounter getCounters(){
        return counters;
    }

    /**
     * Writes into the current LabelCounter, so setCounters must not have stored null.
     */
    public void setCount(int count) {
        counters.count = count;
    }

    public void setTallies(ListingLabels tallies) {
        this.tallies = tallies;
    }

    public ListingLabels getTallies() {
        return tallies;
    }

    public void setLabels(LabelPair labelPair) {
        this.labels = labelPair;
    }

    public LabelPair getLabels() {
        return labels;
    }

    public void setWaypointList(TransferState input) {
        waypointList = input;
    }

    public TransferState getWaypointList() {
        return waypointList;
    }

    public int getWaypointCount(){
        if(waypointList != null) {
            return waypointList.entries.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Appends every entry of input after the existing ones without removing duplicates; input's
     * other fields are not copied.
     */
    public void addWaypoints(TransferState input) {
        waypointList.entries.addAll(input.entries);
        return;
    }

    /**
     * Mode 0 compares descriptions, 1 names, and any other value elevation. The first loop checks
     * whether the list is already ascending; if so the bubble sort orders it descending, otherwise
     * ascending, so repeated calls flip between the two orders. Returns true only if a swap
     * happened.
     */
    public boolean sortWaypoints(int mode) {
        boolean sorted = false;
        boolean isAscending = true;
        int ix, jx;
        Waypoint srcWaypoint;
        Waypoint tmpWaypoint;

        if (waypointList == null || waypointList.entries.size() <= 1) {
            return sorted;
        }

        // Example: names A, B, C are ascending, so the sort produces C, B, A, and calling again
        // restores A, B, C. Equal keys never swap, so a list of identical keys comes back
        // unchanged and returns false.
        for (ix = 0; ix < waypointList.entries.size() - 1; ix++) {
            int cmp = 0;
            srcWaypoint = waypointList.entries.get(ix);
            if (mode == 0) {
                cmp = srcWaypoint.description.compareTo(waypointList.entries.get(ix + 1).description);
            } else if (mode != 1) {
                cmp = srcWaypoint.elevation - waypointList.entries.get(ix + 1).elevation;
            } else {
                cmp = srcWaypoint.name.compareTo(waypointList.entries.get(ix + 1).name);
            }
            if (cmp > 0) {
                isAscending = false;
                break;
            }
        }

        for (ix = waypointList.entries.size() - 1; ix >= 0; --ix) {
            for (jx = 0; jx < ix; jx++) {
                srcWaypoint = waypointList.entries.get(jx);
                int cmp;
                if (mode == 0) {
                    cmp = srcWaypoint.description.compareTo(waypointList.entries.get(jx + 1).description);
                } else if (mode != 1) {
                    cmp = srcWaypoint.elevation - waypointList.entries.get(jx + 1).elevation;
                } else {
                    cmp = srcWaypoint.name.compareTo(waypointList.entries.get(jx + 1).name);
                }
                if (isAscending && cmp < 0 || !isAscending && cmp > 0) {
                    tmpWaypoint = waypointList.entries.get(jx);
                    // set returns the element it replaced, which then goes into slot jx,
                    // completing the swap with one lookup.
                    Waypoint swapWaypoint = waypointList.entries.set(jx + 1, tmpWaypoint);
                    waypointList.entries.set(jx, swapWaypoint);
                    sorted = true;
                }
            }
        }
        return sorted;
    }

    public Waypoint getWaypoint(int ix) {
        return waypointList.entries.get(ix);
    }

    public void clearWaypoints() {
        waypointList.entries.clear();
        return;
    }

    /**
     * Counts waypoints whose isSelected flag is set; waypointList must not be null.
     */
    public int countSelected() {
        int count = 0;
        for (int ix = 0; ix < waypointList.entries.size(); ix++) {
            Waypoint wp = waypointList.entries.get(ix);
            if (wp.isSelected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the waypoint list's deviceInfo, not the track log's.
     */
    public DeviceInfo getTotals() {
        return waypointList.deviceInfo;
    }
}
