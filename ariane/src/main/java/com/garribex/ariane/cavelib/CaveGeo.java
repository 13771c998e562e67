/*
 * Turns the survey shots in Data into plan positions, map geolocations, loops, loop corrections
 * and path costs. buildDisplayData fills the FastData arrays, which are indexed by shot ID. It
 * then walks breadth-first, in parallel, from each START shot to place every station, and finally
 * derives positions and geolocations from the drawn lines. buildLoop uses A* over the tree
 * neighbour lists to pair each closure shot with a path between its two ends. closeLoop spreads
 * that path's misclosure as Correction entries, and applyCorrections folds them in on the next
 * build. The path searches read fastData.positions, so a display build must come first.
 */
package com.garribex.ariane.cavelib;

import com.garribex.ariane.tools.Location;
import com.garribex.ariane.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalDouble;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * Survey extended with derived geometry. Every per-shot array is addressed directly by shot ID, so
 * an ID is valid only within the sizes set by initArrays and the constructor.
 */
public class CaveGeo extends CaveSurvey {

    /**
     * Latitude, longitude and depth of the first START shot in Data order. It is refreshed at the
     * end of each non-empty buildDisplayData and is the default reference origin for getOffset.
     */
    public Location firstStartLocation;
    /**
     * Constant.MAX_STATIONS. initArrays sizes the FastData arrays to this plus one, independent of
     * the highest ID present.
     */
    private final int capacity;
    public ArrayList<Profile> listProfile;
    public ArrayList<Correction> listCorrection;
    /**
     * Indexed by shot ID and written by fillGeolocations for every drawn line. Slots of closure
     * shots and of unreached shots keep whatever they held before.
     */
    public Location[] stationGeolocation;
    final FastData fastData;
    private final StationStore stationStore; // contains spatial data (list of stations)
    public ArrayList<Loop> listLoop;
    /**
     * Created by initTaskBuildEOLDistance and initTaskBuildFastDistancefromExit respectively;
     * neither method starts the task.
     */
    public Task<Void> buildEOLDistanceTask;
    public Task<Void> buildFastDistancefromExitTask;
    /**
     * Serialises writes to the station store, the line list, startOfStation and endStations while
     * the START walks run on a parallel stream.
     */
    public final ReentrantLock lockFastData = new ReentrantLock();
    private ArrayList<String> listSectionNames = new ArrayList<>();
    // fromID -> IDs of the shots starting at that station
    HashMap<Integer, List<Integer>> childrenByFrom = new HashMap<>();

    // CaveGeo contains the synthetized position data of the cave with data relationship and extending the CaveSurvey
    CaveGeo() {
        super();
        this.stationStore = new StationStore();
        capacity = Constant.MAX_STATIONS;
        // Sized to capacity, while initArrays sizes the FastData arrays to capacity + 1.
        this.stationGeolocation = new Location[capacity];
        fastData = new FastData(this.capacity);
        this.listCorrection = new ArrayList<>();
        this.listLoop = new ArrayList<>();
    }

    /**
     * Returns the live array, not a copy. Slots for IDs absent from Data are null.
     */
    public SurveyData[] getDataArray() {
        return this.fastData.dataById;
    }

    /**
     * Live array. After buildDistancesFromExit, shots that no walk reached still hold
     * Double.MAX_VALUE.
     */
    public double[] getDistanceFromExitArray() {
        return this.fastData.distancesFromExit;
    }

    public double getMaxdistanceFromExit(){
       return this.fastData.maxDistanceFromExit;
    }

    /**
     * Empties the outputs of the previous walk. buildDisplayData calls it before the new walks so
     * that stations, lines and end stations are not appended twice.
     */
    private void clearFastData() {
        stationStore.stations.clear();
        stationStore.keptStations.clear();
        this.fastData.linesToDraw.data.clear();
        this.fastData.endStations.clear();
    }

    /**
     * Max over all shot IDs. On an empty Data, getAsInt throws NoSuchElementException, which is
     * why buildDisplayData checks the size first.
     */
    public int getHighestID() {
        return Data.stream().mapToInt(SurveyData::getID).max().getAsInt();
    }

    public ArrayList<Integer> getListEndStations() {
        return this.fastData.endStations;
    }

    /**
     * Sizes the arrays for IDs 0..ID and always recreates both neighbour lists.
     */
    private void initFastData(int ID) {
        initArrays(ID, false);
    }

    /**
     * Allocates every per-shot array for indices 0..ID. For example, ID 500 gives arrays of length
     * 501. When neighbourLists is true, the existing neighbours and realNeighbours lists survive,
     * so a redraw can skip rebuilding them. distancesBuilt is reset because distancesFromExit is
     * new.
     */
    private void initArrays(int ID, Boolean neighbourLists) {
        ID = ID + 1;
        fastData.arraySize = ID; // size of arrays
        this.fastData.fromIds = new int[ID];
        this.fastData.closureToIds = new int[ID];
        this.fastData.loopCorrections = new Point3D[ID];
        this.fastData.dataById = new SurveyData[ID];
        this.fastData.positions = new Point3D[ID];
        this.fastData.shotLengths = new double[ID];
        this.fastData.shotLengthsCopy = new double[ID];
        if (!neighbourLists) {
            this.fastData.realNeighbours = new ArrayList<>();
            this.fastData.neighbours = new ArrayList<>();
        }
        this.fastData.distancesFromExit = new double[ID];
        this.fastData.distancesBuilt = false;
        this.fastData.stationIds = new ArrayList<>(ID);
    }

    /**
     * Puts each shot into the slot of its own ID and records the ID in stationIds. If two shots
     * share an ID, the later one overwrites the slot, but the ID is listed twice.
     */
    private void fillDataArray() {
        this.fastData.stationIds.clear();
        Data.forEach(data -> {
            this.fastData.dataById[data.getID()] = data;
            this.fastData.stationIds.add(data.getID());
        });
    }

    /**
     * Presets every slot to -1, meaning no predecessor or no closure. Without the preset, unused
     * slots would read 0 and appear to point at shot 0.
     */
    private void fillFromAndClosure() {
        java.util.Arrays.setAll(this.fastData.fromIds, i -> -1);
        java.util.Arrays.setAll(this.fastData.closureToIds, i -> -1);
        Data.forEach(data -> {
            this.fastData.fromIds[data.getID()] = data.getFromID();
            this.fastData.closureToIds[data.getID()] = data.getClosureToID();
        });
    }

    /**
     * Resets the corrections for 0..highestId and then adds each Correction's shift into its
     * station's slot, so several corrections on one station accumulate. For example, shifts
     * (1,0,0) and (0,2,0) on station 7 give (1,2,0). highestId must be set first.
     */
    private void applyCorrections() {
//compute corrections from list of correction
        for (int i = 0; i <= this.fastData.highestId; i++) {
            this.fastData.loopCorrections[i] = new Point3D(0, 0, 0);
        }
        listCorrection.forEach(c -> this.fastData.loopCorrections[c.stationId] = this.fastData.loopCorrections[c.stationId].add(c.shift));

    }

    /**
     * Runs after the walks. Shots without a Station (closure shots and unreached shots) keep a
     * null position, which positionOf and straightDistance treat specially.
     */
    private void fillStationPositions() {
        stationStore.stations.forEach(s -> this.fastData.positions[s.IDStation] = s.position);
    }

    private void fillLengths() {
        Data.forEach(data -> this.fastData.shotLengths[data.getID()] = data.getLength());
    }

    private void fillLengthsCopy() {
        Data.forEach(data -> this.fastData.shotLengthsCopy[data.getID()] = data.getLength());
    }

    /**
     * Adds only the X and Y parts of the station's loop correction, leaving depth unchanged. -1
     * means no station and returns the point as given.
     */
    private Point2D offsetByCorrection(Point2D p2D, int IDStartStation) {
        if (IDStartStation == -1) {
            return p2D;
        } else {
            return new Point2D(p2D.getX() + this.fastData.loopCorrections[IDStartStation].getX(), p2D.getY() + this.fastData.loopCorrections[IDStartStation].getY());
        }
    }

    /**
     * 2D part of the accumulated correction, or zero for -1. It is stored on the Station so the
     * shift it received can be shown.
     */
    private Point2D correctionOf(int IDStartStation) {
        if (IDStartStation == -1) {
            return new Point2D(0, 0);
        } else {
            return new Point2D(this.fastData.loopCorrections[IDStartStation].getX(), this.fastData.loopCorrections[IDStartStation].getY());
        }
    }

    /**
     * Breadth-first walk: steps are taken from the head of the queue and children are appended at
     * the tail. Each step places one shot's end station from the previous station's x, y and
     * depth, then queues every shot that starts at it. Walks for different START shots can run
     * concurrently, so all shared writes go through lockFastData.
     */
    private void walkStations(ArrayList<WalkStep> queue, Boolean showCorrectedPosition) throws Exception {
        while (!queue.isEmpty()) {
            WalkStep QuitData = queue.remove(0);
            double Xfrom = QuitData.x;
            double Yfrom = QuitData.y;
            int StationID = QuitData.stationId;
            String Section = QuitData.section;
            int IDStart = QuitData.startId;
            Point2D correction = new Point2D(0, 0);
            Point2D position;

            SurveyData data = getDataArray()[StationID];
            // A closure shot gets no station of its own, and its children are not queued from
            // here.
            if (data.getClosureToID() != -1) { // skip loop
                continue;
            }
            double distance = data.getLength();
            double x, y, z;
            z = QuitData.depth;

            // Horizontal length from slope length and depth change. For example, length 10 from
            // depth 2 to depth 8 gives sqrt(100 - 36) = 8.
            double projX2Y2 = Math.sqrt(Math.pow(distance, 2) - Math.pow(z - data.getDepth(), 2));

            // NaN arises when the depth change exceeds the shot length. The message is the shot
            // ID; buildDisplayData logs it and rethrows it as a RuntimeException, ending the
            // build.
            if (Double.isNaN(projX2Y2)) {
                throw new Exception(StationID + "");
            }
            // Azimuth in degrees to plan offsets with north toward negative y. Azimuth 0 with
            // horizontal length 8 gives y = Yfrom - 8. Azimuth 90 gives sin(-π/2) = -1, so x =
            // Xfrom + 8 and y is unchanged.
            x = Xfrom - projX2Y2 * Math.sin(-data.getAzimut() / 360 * 2 * Math.PI);
            y = Yfrom - projX2Y2 * Math.cos(-data.getAzimut() / 360 * 2 * Math.PI);
            position = new Point2D(x, y);
            // The correction is applied only when its X or Y part is nonzero. A station corrected
            // only in depth keeps its raw position and records a zero correction.
            if (showCorrectedPosition) {
                if (this.fastData.loopCorrections[StationID].getX() != 0 || this.fastData.loopCorrections[StationID].getY() != 0) {
                    position = offsetByCorrection(position, StationID);
                    correction = correctionOf(StationID);
                }
            }
            this.lockFastData.lock();
            try {
                addStation(Xfrom, Yfrom, z, position, data, IDStart, correction);
                // Records which START walk placed this station. computeProfile later reads it
                // through findStartOfStation to choose the geographic reference for the station.
                this.fastData.startOfStation[StationID] = IDStart;
            } finally {
                this.lockFastData.unlock();
            }

            List<Integer> IDShotChildren = childrenByFrom.getOrDefault(StationID, new ArrayList<>());
            // A station with no outgoing shots is a dead end, listed in endStations.
            if (IDShotChildren.isEmpty()) {
                this.lockFastData.lock();
                try {
                    this.fastData.endStations.add(StationID);
                } finally {
                    this.lockFastData.unlock();
                }
            }
            for (int IDShotChild : IDShotChildren) { // find TO data from data StationID.
                // Children of a START or VIRTUAL shot inherit the section carried by the step,
                // which is "START" for the first one. Children of any other shot take that shot's
                // own section.
                if (!TypeShot.START.name().equals(data.getType()) && !TypeShot.VIRTUAL.name().equals(data.getType())) {
                    // Each child starts from this station's plan position and this shot's depth.
                    // The child's horizontal length is then measured against that depth.
                    queue.add(new WalkStep(IDShotChild, position.getX(), position.getY(), data.getDepth(), data.getSection(), IDStart));
                } else {
                    queue.add(new WalkStep(IDShotChild, position.getX(), position.getY(), data.getDepth(), Section, IDStart));
                }
            }
        }

    }

    @Override
    public SurveyData findFastByID(int shotID) {
        SurveyData data;
        if (shotID >= 0 && shotID <= this.fastData.highestId && this.fastData.dataById[shotID] != null) {
            data = this.fastData.dataById[shotID];
        } else {
            data = new SurveyData();
        }
        return data;
    }

    @Override
    public SurveyData findByID(int shotID) {
        return Data.stream().filter(s -> s.getID() == shotID).findAny().get();
    }

    /**
     * Redraw that also rebuilds the neighbour lists and childrenByFrom.
     */
    public void buildDisplayData(Boolean showCorrectedPosition) {
        buildDisplayData(showCorrectedPosition, false);
    }

    /**
     * Does nothing when Data is empty, so the arrays from the previous build stay. With
     * neighbourLists true, the existing neighbour lists and childrenByFrom are reused, which is
     * only correct if shot links have not changed since the last build.
     */
    public void buildDisplayData(Boolean showCorrectedPosition, Boolean neighbourLists) {
        if (Data.size() > 0) {
            // The highest ID has to be known before applyCorrections and before sizing
            // stationStore.prev, because both of them index up to it.
            this.fastData.highestId = getHighestID();
            // Sized by capacity rather than by the highest ID, so any ID up to capacity has a
            // slot.
            initArrays(this.capacity, neighbourLists);
            // Two spare slots beyond the highest ID, shared by fillLoopErrorPercentage and
            // closeLoop as the predecessor array for their path searches.
            this.stationStore.prev = new int[fastData.highestId + 2];
            fillDataArray();
            fillFromAndClosure();
            // loopCorrections exists only after initArrays, so this must follow the allocation
            // above.
            applyCorrections();
            fillLengths();
            fillLengthsCopy();
            this.fastData.distancesBuilt = false;
            // Must come before the walks, which append to the lists cleared here.
            clearFastData();
            ArrayList<SurveyData> queueStart = new ArrayList<>();
            this.fastData.startIds.clear();
            // Collects the START shots as walk roots and records their IDs for the nearest-exit
            // searches.
            Data.stream().filter(s -> TypeShot.START.name().equals(s.getType())).peek(queueStart::add).forEach(d -> this.fastData.startIds.add(d.getID()));
            if (!neighbourLists) {
                buildChildrenMap();
            }
            // One independent walk per START shot, each with its own queue. A failure in any walk
            // propagates out of the parallel stream and aborts the build.
            queueStart.parallelStream().forEach(data -> {
                ArrayList<WalkStep> queue = new ArrayList<>();
                // The walk begins at plan origin (0,0) with the START shot's own depth as the
                // previous depth. The START shot therefore lies its full length away from the
                // origin along its azimuth.
                queue.add(new WalkStep(data.getID(), 0, 0, data.getDepth(), TypeShot.START.name(), data.getID()));
                try {
                    walkStations(queue, showCorrectedPosition);
                } catch (Exception ex) {
                    Logger.getLogger(CaveGeo.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }

            });
            // From here on, the steps read what the walks produced: positions, geolocations from
            // the drawn lines, the first start location, and finally the predecessor check.
            fillStationPositions();
            fillGeolocations();
            setFirstStartLocation();
            checkPredecessors();

        }
    }

    /**
     * For each shot with a predecessor, prepends its ID to the predecessor's list, rebuilding that
     * list each time. Shots 3 and then 5 from station 2 give {2: [5, 3]}. Closure shots are
     * included, and walkStations skips them when they are dequeued.
     */
    private void buildChildrenMap() {
        childrenByFrom.clear();
        Data.stream().filter(e -> e.getFromID() != -1)
                .forEach(
                        d -> childrenByFrom.put(d.getFromID(),
                                (Stream.concat(Stream.of(d.getID()),
                                        childrenByFrom.getOrDefault(d.getFromID(), new ArrayList<>()).stream())).collect(Collectors.toList()))
                );
    }

    /**
     * Records one drawn line from the previous station to this one and one Station at the new
     * position. Color.valueOf throws on a colour string it cannot parse.
     */
    private void addStation(double xFrom, double yFrom, double zFrom, Point2D position, SurveyData data, int IDFirstStation, Point2D correction) {

        Color color = Color.valueOf(data.getColor());
        // VIRTUAL shots are drawn at half the opacity of their colour.
        if (color != null && TypeShot.VIRTUAL.name().equals(data.getType())) {
            color = color.deriveColor(0, 1, 1, 0.5);
        }

        // The line keeps both depths and the ID of its START shot. fillGeolocations later converts
        // its end point into a geolocation.
        this.fastData.linesToDraw.addElement(data.getID(), data.getSection(), new Point2D(xFrom, yFrom), position, color, zFrom, data.getDepth(), IDFirstStation);
        this.stationStore.add(new Station(data.getID(), position.getX(), position.getY(), data.getDepth(), data.getName(), color, IDFirstStation, data.getSection(), data.isLocked(), correction));
    }

    /**
     * Live list filled by addStation under lockFastData.
     */
    public ArrayList<Station> getListStation() {
        return this.stationStore.stations;
    }

    public ArrayList<String> getListSectionNames() {
        return this.listSectionNames;
    }

    public void setListSectionNames(ArrayList<String> l) {
        this.listSectionNames = l;
    }

    /**
     * Drawn lines of the last build, one per placed shot. The setter replaces the list itself.
     */
    public ArrayList<LineColored> getSectionfastData() {
        return this.fastData.linesToDraw.data;
    }

    public void setSectionfastData(ArrayList<LineColored> s) {
        this.fastData.linesToDraw.data = s;
    }

    // Information datum
    private Point2D offsetToGps(int shotId, double headXOffset, double headYOffset) {

        // circMax is the distance per 360 degrees, in feet when Unit contains the feet symbol and
        // in metres otherwise. Offsets divided by it and multiplied by 360 become degrees.
        double circMax;
        if (Unit.contains(Constant.FEETUNIT.getSymbol())) {
            circMax = 1.31479920766667E08;
        } else {
            circMax = 40075160;
        }
        if (findFastByID(shotId) == null) {
            return new Point2D(0, 0);
        }

        // The reference is the latitude and longitude stored on the given shot, not its computed
        // geolocation.
        double refLatitude = findFastByID(shotId).getLatitude();
        double refLongitude = findFastByID(shotId).getLongitude();
        double deltaHeadX = headXOffset / circMax * 360;
        double deltaHeadY = headYOffset / circMax * 360;

        // Meridians converge, so the east offset is widened by 1/cos of the shifted latitude. For
        // example, 1000 m east at latitude 0 adds 360000/40075160 ≈ 0.00898 degrees of longitude.
        double deltaLongitude = deltaHeadX / Math.cos((refLatitude + deltaHeadY) / 360 * 2 * Math.PI);
        double deltaLatitude = deltaHeadY;
        return new Point2D(refLongitude + deltaLongitude, refLatitude + deltaLatitude);
    }

    /**
     * Converts the min and max corners of a map-space Bounds into a box whose x is longitude and y
     * is latitude, both relative to the given station's stored coordinates.
     */
    public BoundingBox getLocationBoundsfromCenterGPSandOffset(int stationID, Bounds bounds) {
        Point2D ltLocation = offsetToGps(stationID, bounds.getMinX(), bounds.getMinY());
        Point2D rbLocation = offsetToGps(stationID, bounds.getMaxX(), bounds.getMaxY());
        return new BoundingBox(ltLocation.getX(), ltLocation.getY(), rbLocation.getX() - ltLocation.getX(), rbLocation.getY() - ltLocation.getY());
    }

    public Point3D getOffset(int StationID, double xOffset, double yOffset, double z) {
        return getOffset(StationID, xOffset, yOffset, z, firstStartLocation);
    }

    /**
     * Shifts a local plan offset by where the station's geolocation falls on the map pane relative
     * to the reference location; depth passes through. computeProfile passes a START ID, which
     * moves coordinates from that start's walk into the first start's frame.
     */
    public Point3D getOffset(int StationID, double xOffset, double yOffset, double z, Location firstStartLocation) {
        Point2D yoff = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[StationID]);
        return new Point3D(xOffset + yoff.getX(), yOffset + yoff.getY(), z);
    }

    /**
     * First START shot in Data order. It throws NoSuchElementException when Data has no START
     * shot.
     */
    public Location getFirstStartLocation() {
        SurveyData dat = Data.stream().filter(t -> TypeShot.START.name().equals(t.getType())).findFirst().get();
        return new Location(dat.getLatitude(), dat.getLongitude(), dat.getDepthIn());
    }

    public int getFirstStartId() {

        return Data.stream().filter(t -> TypeShot.START.name().equals(t.getType())).findFirst().get().getID();
    }

    /**
     * Equirectangular projection. Longitude difference is scaled by cos of the mean latitude, and
     * latitude is negated so that north is negative y, matching walkStations. For example, 0.001
     * degrees north at 40075160 per 360 gives yTop ≈ -111.3. If either location is null, the
     * result is (0,0).
     */
    public Point2D geolocationToMapPaneCoordinates(Location locationZero, Location locationStation) {
// need to compensate projection ->
        double yTop, xLeft;
        Point2D yoff = new Point2D(0, 0);
        if (locationZero != null && locationStation != null) {
            double circMax;
            if (Unit.contains(Constant.FEETUNIT.getSymbol())) {
                circMax = 1.31479920766667E08;
            } else {
                circMax = 40075160;
            }
            xLeft = circMax * (locationStation.longitude - locationZero.longitude) / 360 * Math.cos((locationZero.latitude + locationStation.latitude) / 2 / 360 * 2 * Math.PI);
            yTop = -circMax * (locationStation.latitude - locationZero.latitude) / 360.0;
            yoff = new Point2D(xLeft, yTop);

        }
        return yoff;
    }

    /**
     * Inverts the walk's plan coordinates for each drawn line. The end point's y, north negative,
     * becomes a latitude offset from the line's START shot. Its x becomes a longitude offset
     * widened by 1/cos of that latitude. Stations from different walks use their own START as
     * reference.
     */
    private void fillGeolocations() {
        double circMax;
        if (Unit.contains(Constant.FEETUNIT.getSymbol())) {
            circMax = 1.31479920766667E08; // units in feet
        } else {
            circMax = 40075160; // units in meter
        }
        getSectionfastData().forEach(s -> {
            double latStart = fastData.dataById[s.IDStart].getLatitude();
            double longStart = fastData.dataById[s.IDStart].getLongitude();
            // Depth is negated into elevation. In feet units it is also divided by 3.28084 feet
            // per metre, so the stored elevation is in metres.
            this.stationGeolocation[s.ID] = new Location(
                    (latStart - s.end.getY() / circMax * 360),
                    (longStart + s.end.getX() / circMax * 360 / Math.cos((latStart - s.end.getY() / circMax * 360) / 360 * 2 * Math.PI)),
                    Unit.contains(Constant.FEETUNIT.getSymbol()) ? -s.depthEnd / 3.28084 : -s.depthEnd);
        });
    }

    private void setFirstStartLocation() {
        firstStartLocation = getFirstStartLocation();
    }

    /**
     * Only constructs the task; running it is left to the caller.
     */
    public void initTaskBuildEOLDistance() {
        buildEOLDistanceTask = new BuildEOLDistanceTask(this);
    }

    /**
     * Profile at atStation facing away from fromStation, with no following station.
     */
    void computeProfileFrom(int fromStation, int atStation) {
        computeProfile(fromStation, atStation, -1, false);
    }

    /**
     * Profile between fromStation and toStation with all four walls collapsed onto the station
     * itself.
     */
    void profileToPoint(int fromStation, int toStation) {
        computeProfile(-1, fromStation, toStation, true);
    }

    /**
     * Profile at fromStation toward toStation with walls pushed out by the station's LRUD values.
     */
    void profileToOpen(int fromStation, int toStation) {
        computeProfile(-1, fromStation, toStation, false);
    }

    /**
     * Stations without a computed position, such as closure shots or unreached shots, read as the
     * origin.
     */
    Point3D positionOf(int StationID) {
        Point3D position = this.fastData.positions[StationID];
        if (position == null) {
            position = new Point3D(0, 0, 0);
        }
        return position;
    }

    /**
     * Builds a cross-section at atStation from the incoming direction (from to at) and the
     * outgoing direction (at to to). A missing neighbour (-1) collapses onto atStation. The wall
     * directions are perpendicular and parallel to the average of the two directions, unless the
     * shot carries its own profile azimuth.
     */
    void computeProfile(int fromStation, int atStation, int toStation, boolean pointwalls) {
        Point3D posFrom, posAt, posTo;
        posFrom = new Point3D(0, 0, 0);
        posAt = new Point3D(0, 0, 0);
        posTo = new Point3D(0, 0, 0);

        if (fromStation != -1 && toStation != -1) {
            posFrom = positionOf(fromStation);
            posAt = positionOf(atStation);
            posTo = positionOf(toStation);
        } else if (fromStation == -1) {
            posFrom = posAt = positionOf(atStation);
            posTo = positionOf(toStation);
        } else if (toStation == -1) {
            posFrom = positionOf(fromStation);
            posAt = posTo = positionOf(atStation);
        }
        Point2D dirFrom = new Point2D(posAt.getX() - posFrom.getX(), posAt.getY() - posFrom.getY());
        // With no incoming leg, as at a start, the outgoing direction stands in. Further down, a
        // missing outgoing leg reuses the incoming one.
        if (dirFrom.magnitude() == 0) {
            dirFrom = new Point2D(posTo.getX() - posAt.getX(), posTo.getY() - posAt.getY());
        }
        Point2D dirTo = new Point2D(posTo.getX() - posAt.getX(), posTo.getY() - posAt.getY());
        if (dirTo.magnitude() == 0) {
            dirTo = dirFrom;
        }

        if (dirFrom != (new Point2D(0, 0))) {
            dirFrom = dirFrom.normalize();
        }
        if (dirTo != new Point2D(0, 0)) {
            dirTo = dirTo.normalize();
        }
        // search the dimansions of the shot from linerecorded
        SurveyData data = findFastByID(atStation);

        // (-y, x) is a quarter turn to the right in y-down plan coordinates. Summing both legs'
        // right-hand normals bisects the bend. For example, east (1,0) then south (0,1) gives
        // (0,1) + (-1,0) = (-1,1), pointing south-west.
        Point2D dirRight = (new Point2D(
                -dirFrom.getY(),
                dirFrom.getX()
        )).add(new Point2D(
                -dirTo.getY(),
                dirTo.getX()
        ));

        Point2D dirLeft = (new Point2D(
                dirFrom.getY(),
                -dirFrom.getX()
        )).add(new Point2D(
                dirTo.getY(),
                -dirTo.getX()
        ));

        // Top and bottom are laid along the summed travel direction and its reverse, so roof and
        // floor are drawn in plan along the passage.
        Point2D dirTop = (new Point2D(
                dirFrom.getX(),
                dirFrom.getY()
        )).add(new Point2D(
                dirTo.getX(),
                dirTo.getY()
        ));

        Point2D dirBottom = (new Point2D(
                -dirFrom.getX(),
                -dirFrom.getY()
        )).add(new Point2D(
                -dirTo.getX(),
                -dirTo.getY()
        ));
        SurveyData _data = findFastByID(atStation);
        // A stored profile azimuth overrides all four directions. Azimuth 0 gives right (0,-1),
        // which is north, and top (-1,0).
        if (_data.Shape.isHasProfileAzimut()) {
            double azimut = _data.Shape.getProfileAzimut();
            dirRight = new Point2D(
                    -Math.sin(Utils.convertDegreetoRadian(-azimut)),
                    -Math.cos(Utils.convertDegreetoRadian(-azimut)));
            dirLeft = dirRight.multiply(-1);
            dirTop = new Point2D(
                    -Math.cos(Utils.convertDegreetoRadian(-azimut)),
                    Math.sin(Utils.convertDegreetoRadian(-azimut)));
            dirBottom = dirTop.multiply(-1);
        }

        Point2D rtWallDir, ltWallDir, tpWallDir, btWallDir;
        // When opposite legs cancel, as in a full U-turn, a summed direction has zero length and
        // falls back to (0,1) instead of being normalised.
        if (dirRight.magnitude() == 0) {
            rtWallDir = new Point2D(0, 1);
        } else {
            rtWallDir = dirRight.normalize();
        }
        if (dirLeft.magnitude() == 0) {
            ltWallDir = new Point2D(0, 1);
        } else {
            ltWallDir = dirLeft.normalize();
        }
        if (dirTop.magnitude() == 0) {
            tpWallDir = new Point2D(0, 1);
        } else {
            tpWallDir = dirTop.normalize();
        }
        if (dirBottom.magnitude() == 0) {
            btWallDir = new Point2D(0, 1);
        } else {
            btWallDir = dirBottom.normalize();
        }

        Profile profile = new Profile();
        profile.IDStation = atStation;
        profile.fromID = fromStation;
        profile.toID = toStation;

        // START shot whose walk placed atStation. getOffset uses it to move the walls into the
        // first start's map frame.
        int IDStartStation = findStartOfStation(atStation);

        // Point walls put all four walls on the station. Otherwise each wall moves in plan by its
        // LRUD distance, and depth stays at the station's depth even for up and down.
        if (pointwalls) {
            profile.rightWall = getOffset(IDStartStation,
                    (posAt.getX()),
                    (posAt.getY()),
                    (posAt.getZ()));
            profile.leftWall = getOffset(IDStartStation,
                    (posAt.getX()),
                    (posAt.getY()),
                    (posAt.getZ()));
            profile.bottomWall = getOffset(IDStartStation,
                    (posAt.getX()),
                    (posAt.getY()),
                    (posAt.getZ()));
            profile.roofWall = getOffset(IDStartStation,
                    (posAt.getX()),
                    (posAt.getY()),
                    (posAt.getZ()));
        } else {
            profile.rightWall = getOffset(IDStartStation,
                    (posAt.getX() + rtWallDir.getX() * data.getRight()),
                    (posAt.getY() + rtWallDir.getY() * data.getRight()),
                    (posAt.getZ()));
            profile.leftWall = getOffset(IDStartStation,
                    (posAt.getX()) + ltWallDir.getX() * data.getLeft(),
                    (posAt.getY()) + ltWallDir.getY() * data.getLeft(),
                    (posAt.getZ()));
            profile.bottomWall = getOffset(IDStartStation,
                    (posAt.getX()) + btWallDir.getX() * data.getDown(),
                    (posAt.getY()) + btWallDir.getY() * data.getDown(),
                    (posAt.getZ()));
            profile.roofWall = getOffset(IDStartStation,
                    (posAt.getX()) + tpWallDir.getX() * data.getUp(),
                    (posAt.getY()) + tpWallDir.getY() * data.getUp(),
                    (posAt.getZ()));
        }
        addProfile(profile); 

    }

    /**
     * Returns the start recorded by walkStations. The value is only meaningful for stations placed
     * in the last build.
     */
    public int findStartOfStation(int IDTo) {
        return this.fastData.startOfStation[IDTo];
    }

    /**
     * Undirected adjacency over tree shots only, excluding closure shots, with one list per ID up
     * to the highest plus one. Shot 4 from 2 puts 4 in 2's list and 2 in 4's list. The path
     * searches in this class walk these lists.
     */
    public void buildNeighbourNodesReal() {

        int Maxid = this.fastData.stationIds.stream().mapToInt(i -> i).max().getAsInt() + 1;
        this.fastData.realNeighbours.clear();
        for (int i = 0; i <= Maxid; i++) {
            this.fastData.realNeighbours.add(new ArrayList<>());
        }

        this.fastData.stationIds.stream().filter(i -> this.fastData.fromIds[i] != -1 && this.fastData.closureToIds[i] == -1)
                .peek(i -> this.fastData.realNeighbours.get(this.fastData.fromIds[i]).add(i))
                .forEach(i -> this.fastData.realNeighbours.get(i).add(this.fastData.fromIds[i]));
    }

    /**
     * Also drops all corrections, so the next buildDisplayData draws uncorrected positions until
     * closeLoop adds corrections again. Closure shots whose two ends are the same station are
     * ignored.
     */
    public void buildLoop() {
        listCorrection.clear();
        listLoop.clear();
        if (Data.isEmpty()) {
            return;
        }
        buildNeighbourNodesReal();
        Data.stream().filter(d -> d.getClosureToID() != -1 && d.getFromID() != d.getClosureToID()).forEach(d -> {
            addLoop(d.getFromID(), d.getClosureToID(), d.getID());
        });

    }

    /**
     * Searches the tree for a path between the closure's two ends, using a fresh predecessor
     * array. With a path, the loop follows it ("L"). Without one, the ends belong to different
     * START trees and the loop goes through both entries ("C").
     */
    private void addLoop(int idA, int idB, int StationID) {
        int[] prev = new int[this.fastData.highestId + 2];
        OptionalDouble cost = shortestWayWithPrev(idA, idB, prev);
        if (!cost.isPresent()) {//loop still open
            Loop loop = buildCrossLoop(idA, idB, StationID, prev);
            loop.IDfrom = idA;
            loop.IDto = idB;
            loop.IDStation = StationID;
            listLoop.add(loop);
        } else {
            Loop loop = buildLoopPath(idA, idB, StationID, prev);
            loop.IDfrom = idA;
            loop.IDto = idB;
            loop.IDStation = StationID;
            listLoop.add(loop);
        }

    }

    /**
     * A* with straight-line distance between positions as both step cost and heuristic. The node
     * with minimum f is found by a linear scan of the open list. It returns f at the goal, which
     * equals the summed station-to-station lengths because the goal's own h is zero.
     */
    public OptionalDouble getShortestWay(int idA, int idB) {
        List<Integer> closedList = new ArrayList<>();
        List<Integer> openList = new ArrayList<>();
        double[] g = new double[this.fastData.highestId + 1];
        double[] h = new double[this.fastData.highestId + 1];
        double[] f = new double[this.fastData.highestId + 1];
        openList.add(idA);
        g[idA] = 0;
        h[idA] = straightDistance(idA, idB);
        f[idA] = h[idA];
        while (!openList.isEmpty()) {
            // get node with minimum F value
            int a = openList.get(0);
            for (int elt : openList) {
                if (f[elt] < f[a]) {
                    a = elt;
                }
            }
            if (a == idB) {
                return OptionalDouble.of(f[a]);
            }
            openList.remove(Integer.valueOf(a));
            closedList.add(a);
            for (int elt : neighbours(a)) {
                if (closedList.contains(elt)) {
                    continue;
                }
                boolean newNode = false;
                double tmpG = g[a] + straightDistance(a, elt);
                // unknown node
                if (!openList.contains(elt)) {
                    newNode = true;
                    openList.add(elt);
                } //known node will be replaced
                else if (tmpG < g[elt]) {
                    newNode = true;
                }
                //first or better
                if (newNode) {
                    g[elt] = tmpG;
                    h[elt] = straightDistance(elt, idB);
                    f[elt] = g[elt] + h[elt];
                }
            }
        }
        return OptionalDouble.empty();
    }

    /**
     * Same search as getShortestWay, but it writes prev[elt] = a whenever a node is first reached
     * or improved. Following prev from idB then leads back to idA. Entries for nodes not touched
     * keep their earlier values.
     */
    private OptionalDouble shortestWayWithPrev(int idA, int idB, int[] prev) {

        ArrayList<Integer> closedList = new ArrayList<>();
        ArrayList<Integer> openList = new ArrayList<>();
        openList.add(idA);
        double[] g = new double[this.fastData.highestId + 1];
        double[] h = new double[this.fastData.highestId + 1];
        double[] f = new double[this.fastData.highestId + 1];
        g[idA] = 0;
        h[idA] = straightDistance(idA, idB);
        f[idA] = h[idA];
        while (!openList.isEmpty()) {
            // get node with minimum F value
            int a;
            a = openList.get(0);
            for (int elt : openList) {
                if (f[elt] < f[a]) {
                    a = elt;
                }
            }
            if (a == idB) {
                return OptionalDouble.of(f[a]);
            }
            openList.remove(Integer.valueOf(a));
            closedList.add(a);
            for (int elt : neighbours(a)) {
                if (closedList.contains(elt)) {
                    continue;
                }
                boolean newNode = false;

                double tmpG = g[a] + straightDistance(a, elt);
                // unknown node
                if (!openList.contains(elt)) {
                    newNode = true;
                    openList.add(elt);
                } //known node ?
                else if (tmpG < g[elt]) {
                    newNode = true;
                }
                //first or better
                if (newNode) {
                    prev[elt] = a;
                    g[elt] = tmpG;
                    h[elt] = straightDistance(elt, idB);
                    f[elt] = g[elt] + h[elt];
                }
            }
        }
        return OptionalDouble.empty();
    }

    /**
     * Follows prev from idA until it reaches idB, so prev must come from a search whose source was
     * idB. It lists length, azimuth and depth per shot, starting with idA.
     */
    public ArrayList<DataStationFast> buildWayFromArray(int idA, int idB, int[] prev) {
        ArrayList<DataStationFast> list = new ArrayList<>();
        int idPrev = idA;
        SurveyData data = getDataArray()[idPrev];
        list.add(new DataStationFast(data.getLength(), data.getAzimut(), data.getDepth()));

        while (idPrev != idB) {
            idPrev = prev[idPrev];
            data = getDataArray()[idPrev];
            list.add(new DataStationFast(data.getLength(), data.getAzimut(), data.getDepth()));
        }
        return list;
    }

    /**
     * Geographic distance between two stations' geolocations in the survey unit. A negative idB
     * counts as unreachable.
     */
    public double distanceLineaire(int idA, int idB) {
        if (idB < 0) {
            return Double.MAX_VALUE;
        } else {
            return Utils.distancelocations(stationGeolocation[idA], stationGeolocation[idB],
                     Unit);
        }
    }

    /**
     * For each loop, a connected loop gets error = straight gap between the closure's ends ÷ path
     * length × 100. For example, a gap of 0.5 over a path of 50 gives 1%. A loop whose IDfrom is
     * -1 ends the pass, and later loops keep their previous value.
     */
    public void fillLoopErrorPercentage() {
        buildOutNeighbours();
        if (null == listLoop) {
            return;
        }

        for (Loop loop : listLoop) {
            int idA = loop.IDfrom;
            int idB = loop.IDto;
            if (idA == -1) {
                return;
            }
            int _idA = idA, _idB = idB;
            SurveyData data = findFastByID(loop.IDStation);

            OptionalDouble cost = shortestWayWithPrev(_idA, _idB, this.stationStore.prev);
            if (cost.isPresent()) {
                loop.errorPercent = straightDistance(data.getFromID(), data.getClosureToID()) / cost.getAsDouble() * 100;
            } else {
                // Across separate START trees, the error is the geographic gap divided by the sum
                // of both ends' path distances to their nearest exits.
                double len = distanceToNearestExit(idA) + distanceToNearestExit(idB);
                loop.errorPercent = distanceLineaire(idA, idB) / len * 100;
            }
        }
    }

    private double distanceToNearestExit(int shotID) {
        return nearestExitDistance(shotID, this.fastData.startIds);
    }

    /**
     * Minimum A* path length from the shot to any START. A start is skipped when its straight
     * distance already exceeds the best found, since no path can be shorter than it. The result is
     * Double.MAX_VALUE when no start is reachable.
     */
    private double nearestExitDistance(int shotID, ArrayList<Integer> listStart) {
        double distance = Double.MAX_VALUE;
        int[] prev = new int[this.capacity];

        for (int t : listStart) {
            if (straightDistance(shotID, t) > distance) {
                continue;
            }
            OptionalDouble cost = shortestWayWithPrev(shotID, t, prev);
            if (cost.isPresent()) {
                if (cost.getAsDouble() < distance) {
                    distance = cost.getAsDouble();
                }
            }
        }
        return distance;
    }

    /**
     * 3D Euclidean distance between computed positions. Negative IDs and unplaced stations cost
     * Double.MAX_VALUE, which keeps A* from preferring them.
     */
    private double straightDistance(int idA, int idB) {
        if (idB < 0) {
            return Double.MAX_VALUE;
        }

        Point3D a = this.fastData.positions[idA];
        Point3D b = this.fastData.positions[idB];
        if (a != null && b != null) {
            return b.subtract(a).magnitude();
        }
        return Double.MAX_VALUE;
    }

    /**
     * Tree-only adjacency from buildNeighbourNodesReal. getNeighborNodes instead reads the list
     * from buildOutNeighbours, which also includes closure links.
     */
    private ArrayList<Integer> neighbours(int shotID) {
        return this.fastData.realNeighbours.get(shotID);
    }

    public ArrayList<Integer> getNeighborNodes(int shotID) {
        return this.fastData.neighbours.get(shotID);
    }

    /**
     * Walks prev from idClose back to idStart, copying each Station in white and joining
     * consecutive copies with Shots. pathStations therefore starts at idClose and ends at idStart,
     * and prev must come from a search started at idStart.
     */
    private Loop buildLoopPath(int idStart, int idClose, int StationID, int[] prev) {
        Loop shortestLoop = new Loop();

        int idCrt = idClose;
        Station crt, prevS = null;
        do {
            crt = stationCopy(idCrt);
            crt.color = Color.WHITE;
            if (prevS != null) {
                Shot shot = new Shot(prevS, crt);
                shortestLoop.pathShots.add(shot);
            }
            shortestLoop.pathStations.add(crt);
            idCrt = prev[idCrt];
            prevS = new Station(crt);
        } while (idCrt != idStart);
        crt = stationCopy(idStart);
        crt.color = Color.WHITE;
        shortestLoop.pathStations.add(crt);
        Shot shot = new Shot(prevS, crt);
        shortestLoop.pathShots.add(shot);
        shortestLoop.ID = -1;
        shortestLoop.closureID = StationID;
        shortestLoop.typeLoop = "L";
        markReverseTravel(shortestLoop);

        return shortestLoop;
    }

    /**
     * Follows fromID links up to the owning START shot. For example, 9 from 5 from 1, where 1 is
     * START, returns 1.
     */
    public int getEntryofStation(int idA) {
        int IDA = idA;
        while (!TypeShot.START.name().equals(findFastByID(IDA).getType())) {
            IDA = findFastByID(IDA).getFromID();
        }
        return IDA;
    }

    /**
     * The condition is constant, so the search always runs from idA to its entry, leaving prev
     * pointing from the entry back toward idA.
     */
    public void getShortestWayToExit(int idA, int[] prev) {
        int idB = getEntryofStation(idA);
        if (0 == 0) { // the shot entering the cave is reverse
            shortestWayWithPrev(idA, idB, prev);
        } else { // reuse prev array
            shortestWayWithPrev(idB, idA, prev);
        }
    }

    /**
     * With change true, the search runs from the entry to idB, so prev leads from idB back to the
     * entry. With change false, prev leads the other way.
     */
    private void shortestWayToExitInto(int idB, int[] prev, boolean change) {
        int idA = getEntryofStation(idB);
        if (!change) { // the shot entering the cave is reverse
            shortestWayWithPrev(idB, idA, prev);
        } else { // reuse prev array
            shortestWayWithPrev(idA, idB, prev);
        }
    }

    /**
     * Builds a path through two START trees: from idA down to its entry, then from idB's entry out
     * to idB. Each half reuses prev after a fresh search. Station positions are taken as stored,
     * that is, local to each tree's own walk.
     */
    private Loop buildCrossLoop(int idA, int idB, int StationID, int[] prev) {
        Loop shortestLoop = new Loop();

        Station[] stationsOffset = new Station[this.fastData.highestId + 1];
        shortestWayToExitInto(idA, prev, true);

        this.stationStore.stations.forEach(s -> {
            stationsOffset[s.IDStation] = s;
        });

        int IDtmp = idA;
        int IDprev = getEntryofStation(idA);
        Station crt, prevGeoPos = null;
        if (IDprev != idA) {
            do {
                crt = new Station(stationsOffset[IDtmp]);
                crt.color = Color.WHITE;
                if (prevGeoPos != null) {
                    Shot shot = new Shot(prevGeoPos, crt);
                    shortestLoop.pathShots.add(shot);
                }
                shortestLoop.pathStations.add(crt);
                IDtmp = prev[IDtmp];
                prevGeoPos = new Station(crt);
            } while (IDtmp != IDprev);
        }
        crt = new Station(stationsOffset[IDprev]);
        crt.color = Color.WHITE;
        shortestLoop.pathStations.add(crt);
        if (prevGeoPos != null) {
            Shot shot = new Shot(prevGeoPos, crt);
            shortestLoop.pathShots.add(shot);
        }
        // Now prev leads from idB's entry toward idB, so this half is walked outward from the
        // entry.
        getShortestWayToExit(idB, prev);
        IDprev = getEntryofStation(idB);
        prevGeoPos = null;
        if (IDprev != idB) {
            do {
                crt = new Station(stationsOffset[IDprev]);
                crt.color = Color.WHITE;
                if (prevGeoPos != null) {
                    Shot shot = new Shot(prevGeoPos, crt);

                    shortestLoop.pathShots.add(shot);
                }
                shortestLoop.pathStations.add(crt);
                IDprev = prev[IDprev];
                prevGeoPos = new Station(crt);
            } while (IDprev != idB);
        }
        crt = new Station(stationsOffset[idB]);
        crt.color = Color.WHITE;
        shortestLoop.pathStations.add(crt);
        if (prevGeoPos != null) {
            Shot shot = new Shot(prevGeoPos, crt);

            shortestLoop.pathShots.add(shot);
        }
        shortestLoop.ID = -1;
        shortestLoop.closureID = StationID;

        markReverseTravel(shortestLoop);
        shortestLoop.typeLoop = "C";
        return shortestLoop;
    }

    /**
     * A path shot is reverse when its outStation's recorded predecessor is not its inStation.
     * closeLoop then charges the correction to the station that owns the surveyed shot.
     */
    private void markReverseTravel(Loop shortestLoop) {
        shortestLoop.pathShots.forEach(p -> p.reverseTravel = (findFastByID(p.outStation.IDStation).getFromID()) != p.inStation.IDStation);
    }

    /**
     * Linear search by ID over the current stations. It returns an empty Station when the ID has
     * none.
     */
    private Station stationCopy(int IDCrt) {
        for (Station t : this.stationStore.stations) {
            if (t.IDStation == IDCrt) {
                return (new Station(t));
            }
        }
        return (new Station());
    }

    /**
     * Adjacency as in buildNeighbourNodesReal plus both directions of every closure link. Closure
     * shot 12 from 4 closing on 9 adds 9 to 4's list and 4 to 9's list. The forEach terminal makes
     * both peek steps run for every ID.
     */
    private void buildOutNeighbours() {
        int Max_id = this.fastData.stationIds.stream().mapToInt(i -> i).max().getAsInt() + 1;
        this.fastData.neighbours.clear();
        for (int i = 0; i <= Max_id; i++) {
            this.fastData.neighbours.add(new ArrayList<>());
        }
        this.fastData.stationIds.stream().peek(i -> {
            if (this.fastData.fromIds[i] != -1 && this.fastData.closureToIds[i] == -1) {
                this.fastData.neighbours.get(this.fastData.fromIds[i]).add(i);
                this.fastData.neighbours.get(i).add(this.fastData.fromIds[i]);

            }
        }).filter(i -> this.fastData.fromIds[i] >= 0)
                .filter(i -> this.fastData.closureToIds[i] >= 0)
                .peek(i -> this.fastData.neighbours.get(this.fastData.fromIds[i]).add(this.fastData.closureToIds[i]))
                .forEach(i -> this.fastData.neighbours.get(this.fastData.closureToIds[i]).add(this.fastData.fromIds[i]));
    }

    /**
     * Measures the misclosure along the loop of one closure shot and spreads it over the loop's
     * shots in proportion to their lengths. Shots already corrected or locked are skipped. For
     * example, shift (1,0,0) over eligible shots of 3 and 7 gives corrections of 0.3 and 0.7,
     * negated on reverse shots. The positions move on the next buildDisplayData.
     */
    public void closeLoop(int StationID) {
        Loop shortestLoop = null;
        SurveyData data = findFastByID(StationID);
        OptionalDouble cost = shortestWayWithPrev(data.getFromID(), data.getClosureToID(), this.stationStore.prev);
        Point3D shift;
        if (!cost.isPresent()) {
            shortestLoop = buildCrossLoop(data.getFromID(), data.getClosureToID(), data.getID(), this.stationStore.prev);
            Station a = shortestLoop.findStationInPathByID(data.getFromID());
            Station b = shortestLoop.findStationInPathByID(data.getClosureToID());
            Station s_a = getListStation().stream().filter(t -> t.IDStation == a.IDStart).findFirst().orElse(new Station());
            Station s_b = getListStation().stream().filter(t -> t.IDStation == b.IDStart).findFirst().orElse(new Station());
            Point2D offsetZero = geolocationToMapPaneCoordinates(stationGeolocation[s_a.IDStation], stationGeolocation[s_b.IDStation]);
            // Positions in a cross loop are local to each START's walk, so the map offset between
            // the two starts is removed before taking the gap.
            shift = a.position.subtract(b.position).subtract(new Point3D(offsetZero.getX(), offsetZero.getY(), 0));
        } else {
            shortestLoop = buildLoopPath(data.getFromID(), data.getClosureToID(), data.getID(), this.stationStore.prev);
            // pathStations begins at the closure end and ends at the from end, so the shift is
            // closure-end position minus from-end position.
            shift = shortestLoop.pathStations.get(0).position.subtract(shortestLoop.pathStations.get(shortestLoop.pathStations.size() - 1).position);
        }

        // The first pass sums the lengths that will receive a share. The second pass must skip
        // exactly the same shots so the shares add up to the whole shift. If every shot is
        // skipped, len stays 0, but no division happens.
        double len = 0;
        for (Shot shot : shortestLoop.pathShots) {
            if (shot.reverseTravel) {
                if (listCorrection.stream().anyMatch(c -> c.stationId == shot.inStation.IDStation) || findFastByID(shot.inStation.IDStation).isLocked()) {
                } else {
                    len += this.fastData.shotLengths[shot.inStation.IDStation];
                }
            } else if (listCorrection.stream().anyMatch(c -> c.stationId == shot.outStation.IDStation) || findFastByID(shot.outStation.IDStation).isLocked()) {
            } else {
                len += this.fastData.shotLengths[shot.outStation.IDStation];
            }
        }

        for (Shot shot : shortestLoop.pathShots) {
            if (shot.reverseTravel) {
                if (listCorrection.stream().anyMatch(c -> c.stationId == shot.inStation.IDStation) || findFastByID(shot.inStation.IDStation).isLocked()) {
                } else {
                    Point3D diffPerLeg2 = shift.multiply(-this.fastData.shotLengths[shot.inStation.IDStation] / len);
                    listCorrection.add(new Correction(shot.inStation.IDStation, diffPerLeg2));
                }
            } else if (listCorrection.stream().anyMatch(c -> c.stationId == shot.outStation.IDStation) || findFastByID(shot.outStation.IDStation).isLocked()) {
            } else {
                Point3D diffPerLeg2 = shift.multiply(this.fastData.shotLengths[shot.outStation.IDStation] / len);
                listCorrection.add(new Correction(shot.outStation.IDStation, diffPerLeg2));

            }
        }

    }

    /**
     * Clears all corrections and marks every loop as open again. The positions change only on the
     * next build.
     */
    public void resetCorrection() {
        if (listCorrection != null) {
            listCorrection.clear();
        }
        if (listLoop != null) {
            listLoop.forEach(l -> l.closed = false);
        }

    }

    /**
     * A* where each step costs gasCost instead of length. The goal's f is truncated to a whole
     * number before being returned, so 12.7 becomes 12.0.
     */
    public OptionalDouble getShortestWayGas(int idA, int idB, double consumption, double speed) {
        List<Integer> closedList = new ArrayList<>();
        List<Integer> openList = new ArrayList<>();
        openList.add(idA);
        double[] g = new double[this.fastData.highestId + 1];
        double[] h = new double[this.fastData.highestId + 1];
        double[] f = new double[this.fastData.highestId + 1];
        g[idA] = 0;
        h[idA] = gasCost(idA, idB, consumption, speed);
        f[idA] = h[idA];
        while (!openList.isEmpty()) {
            // get node with minimum F value
            int a = openList.get(0);

            for (int elt : openList) {
                if (f[elt] < f[a]) {
                    a = elt;
                }
            }
            //finish
            if (a == idB) {
                return OptionalDouble.of((int) (f[a]));
            }

            openList.remove(Integer.valueOf(a));
            closedList.add(a);
            for (int elt : neighbours(a)) {
                // ignore the neighbor which is already evaluated
                if (closedList.contains(elt)) {
                    continue;
                }
                boolean newNode = false;
                double tmpG = g[a] + gasCost(a, elt, consumption, speed);
                // unknown node
                if (!openList.contains(elt)) {
                    newNode = true;
                    openList.add(elt);
                } //known node will be replaced
                else if (tmpG < g[elt]) {
                    newNode = true;
                }
                //first or better
                if (newNode) {
                    g[elt] = tmpG;
                    h[elt] = gasCost(elt, idB, consumption, speed);
                    f[elt] = g[elt] + h[elt];
                }
            }
        }
        return OptionalDouble.empty();
    }

    public void initTaskBuildFastDistancefromExit() {
        buildFastDistancefromExitTask = new BuildDistanceFromExitTask(this);
    }
    public double getDistanceFromExit(int ID){
        return this.fastData.distancesFromExit[ID];
    }
    public void setDistanceFromExit(int ID, double value){
        this.fastData.distancesFromExit[ID]=value;
    }
    /**
     * Rebuilds the neighbour lists including closure links, then resets every distance to
     * Double.MAX_VALUE. A DistanceWalker then runs from each shot whose type contains START. Slots
     * never reached stay at Double.MAX_VALUE.
     */
    final void buildDistancesFromExit() { 
        buildOutNeighbours();
        this.fastData.maxDistanceFromExit=0;
        Arrays.fill(this.fastData.distancesFromExit, Double.MAX_VALUE);
        Data.stream().filter(d -> d.getType().contains(TypeShot.START.name())).forEach(d -> {
            new DistanceWalker(this, 0d, d.getID(), d.getID()).walk();
        });
        this.fastData.distancesBuilt = true;
    }

    /**
     * Both positions must be set; a null position throws. Depth is the mean Z of the two ends.
     */
    private double gasCost(int idA, int idB, double consumption, double speed) {
        Point3D a = this.fastData.positions[idA];
        Point3D b = this.fastData.positions[idB];
        double distance = b.subtract(a).magnitude();
        double depth = (a.getZ() + b.getZ()) / 2;
        // travel time scaled by the ambient pressure at mean depth
        if (Unit.contains(Constant.METERUNIT.getSymbol())) {
            return distance / speed * (1 + depth / 10) * consumption;
        }
        return distance / speed * (1 + depth / 33) * consumption;
    }

    /**
     * Runs last in buildDisplayData. It throws when any listed shot names a predecessor ID that
     * has no shot, so a dangling link ends the build after drawing data is already filled.
     */
    private void checkPredecessors() {
        this.fastData.stationIds.forEach(d -> {
            if (getDataArray()[d].getFromID() != -1) {
                if (getDataArray()[getDataArray()[d].getFromID()] == null) {
                    throw new RuntimeException();
                }
            };
        });
    }

    /**
     * Synchronised on this CaveGeo so concurrent profile computations do not interleave their
     * additions to listProfile.
     */
    private synchronized void addProfile(Profile profile) {
        listProfile.add(profile);
    }

}
