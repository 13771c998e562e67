/*
 * Holds one cave survey as the XML root CaveFile: a list of SurveyData stations under Data, a list
 * of annotations, a unit and a cave name. Stations are linked by integer IDs, where fromID and
 * closureToID name other stations and -1 means none. addStation and addClosing append stations
 * with fresh IDs. merge pulls in another survey after matching units and shifting its IDs.
 * reportError checks those links, and each shot's length against its depth change.
 */
package com.garribex.ariane.cavelib;

import com.garribex.ariane.tools.Utils;
import com.garribex.cavelib.api.CaveSurveyInterface;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * CaveSurvey Class
 * Class to describe a set of surveyData, description
 *
 */
@XmlRootElement(name = "CaveFile")
public class CaveSurvey implements CaveSurveyInterface {
    String note;
    public String GeoCoding;
    public String CaveName;
    /**
     * Starts empty; merge adopts the other survey's unit while this is empty, and convertTo
     * compares units with contains rather than equals.
     */
    public String Unit = "";
    @XmlElementWrapper(name="Data")
    @XmlElement(name="SurveyData")
    public ArrayList<SurveyData> Data = new ArrayList<>();

    /**
     * Mapped to XML only through getListAnnotation below, not through the field.
     */
    @XmlTransient
    private ArrayList<Annotation> annotations=new ArrayList<>();

    CaveSurvey() {
    }

    /**
     * The returned list is backed by Data, so changes made through it change Data directly.
     */
    public ObservableList<SurveyData> getObeservableData(){return FXCollections.observableList(Data); }

    /**
     * A null name matches only stations whose section is null; addStation stores "" for a null
     * section, so such stations never match null.
     */
    public Boolean isSectionExisting(String sectionName){
        return this.Data.stream()
                .anyMatch(elem-> (elem.getSection()==null) ? (sectionName==null):(elem.getSection().equals(sectionName)));
    }

    @XmlElementWrapper(name="ListAnnotation")
    @XmlElement(name="Annotation")
    public ArrayList<Annotation> getListAnnotation() { return annotations; }

    /**
     * Replaces the list reference itself; the argument is not copied.
     */
    void setListAnnotation(ArrayList<Annotation> newAnnotations) { annotations = newAnnotations; }

    /**
     * IDs 0, 3 and 7 give 8; gaps are never reused, and an empty survey starts at 0.
     */
    private int nextID() {
        if (Data.isEmpty()) return 0;
        return Data.stream().mapToInt(SurveyData::getID).max().getAsInt()+1;
    }

    /**
     * convert survey to selected unit
     * @param newUnit
     */
    private void convertTo(String newUnit){
        // The target is only used for this check: a survey in meters becomes feet, and any other
        // unit becomes meters. For example, 10 m becomes 32.8083989 ft before rounding.
        if (Unit.contains(newUnit)) return ;
       
        double conversion;
        if (Unit.contains(Constant.METERUNIT.getSymbol())) {conversion= Constant.CONVERT_M_FT; this.Unit = Constant.FEETUNIT.getSymbol();}
        else {conversion= Constant.CONVERT_FT_M; this.Unit = Constant.METERUNIT.getSymbol();}

        // convert Shot
        Data.forEach(e-> { if (conversion==Constant.CONVERT_M_FT ){
                e.setLength(Utils.roundTo1Decimal(e.getLength()*conversion));
                e.setDepth(Utils.roundTo1Decimal(e.getDepth()*conversion));
                e.setDepthIn(Utils.roundTo1Decimal(e.getDepthIn()*conversion));
                e.Shape.RadiusCollection.forEach(r -> r.setLength(Utils.roundTo1Decimal(r.getLength() * conversion)));

            }else{
                e.setLength(Utils.roundTo2Decimal(e.getLength()*conversion));
                e.setDepth(Utils.roundTo2Decimal(e.getDepth()*conversion));
                e.setDepthIn(Utils.roundTo2Decimal(e.getDepthIn()*conversion));
                e.Shape.RadiusCollection.forEach(r -> r.setLength(Utils.roundTo2Decimal(r.getLength() * conversion)));
            }
            e.updateLRUD();
        });
    }

    /**
     * Linear scan by ID. A missing ID returns a new empty SurveyData, not null, and that object is
     * not added to Data.
     */
    SurveyData findFastByID(int id){return Data.stream().filter(elem-> elem.getID()==id).findFirst().orElse(new SurveyData());}

    protected SurveyData findByID(int id){
        return Data.stream().filter(elem-> elem.getID()==id).findFirst().orElse(new SurveyData());
    }

    /**
     * Appends a zero-length VIRTUAL station named CLOSURE from fromStationID to
     * closureToStationID, with the comment CLOSURE, taking section and explorer from the start
     * station. Because closureToID is set, reportError skips its depth check.
     */
    public void addClosing(int fromStationID, int closureToStationID){
        SurveyData station= findFastByID(fromStationID);
        addStation(station.getSection(),station.getExplorer(), LocalDate.now(),"CLOSURE",0, 0,0,
                0,fromStationID,closureToStationID,
                TypeShot.VIRTUAL.name(), Color.TRANSPARENT,0,0,0,0,
                0,0,TypeShot.CLOSURE.name(), ProfileType.VERTICAL.name(),false);
    }
    /**
     * merge another caveSurvey with this one
     * @param otherData : CaveSurvey to add to this
     */
    void merge(CaveSurvey otherData){
        // Unit conversion happens on otherData in place, so the passed survey's stations are
        // modified.
        if (Unit.isEmpty()) Unit = otherData.Unit;
        if (!this.Unit.equals(otherData.Unit)) otherData.convertTo(this.Unit);

        // The shift is this survey's highest ID plus 1, or 1 when this survey is empty. With IDs
        // 0..4 the shift is 5: an incoming station 2 with fromID 1 becomes 7 with fromID 6, and -1
        // links stay -1. The shifted objects are added to Data as they are, not copied.
        int maxID = Data.stream().mapToInt(SurveyData::getID).max().orElse(0) + 1;

        otherData.Data.stream().peek(s -> { if (s.getClosureToID() != -1) {s.setClosureToID(s.getClosureToID() + maxID);} })
                .peek(s -> { if (s.getFromID() != -1) {s.setFromID(s.getFromID() + maxID);} })
                .peek(s -> s.setID(s.getID() + maxID))
                .forEach(x -> Data.add(x));
    }

    /**
     * Add station to list
     */
    public int addStation(String section, String explorer, LocalDate date, String name, double azimut, double length, double depthIn, double depth,
                          int fromStationId, int closureStationID , String typeStr, Color colorFG, double longitude, double latitude,
                          double up, double down, double left, double right, String comment,
                          String profiletype, boolean lock){
        SurveyData station=new SurveyData();

        // Null texts become "", but date must not be null because toString is called on it.
        station.setSection((section==null)?"":section);
        station.setExplorer((explorer==null)?"":explorer);
        station.setDate(date.toString());
        station.setName((name==null)?"":name);
        station.setAzimut(azimut);
        station.setLength(length);
        station.setDepthIn(depthIn);
        station.setDepth(depth);
        station.setFromID(fromStationId);
        station.setClosureToID(closureStationID);
        station.setType(typeStr);
        station.setType(typeStr);
        station.setColor(String.valueOf(colorFG));
        station.setLongitude(longitude);
        station.setLatitude(latitude);
        station.setUp(up);
        station.setDown(down);
        station.setLeft(left);
        station.setRight(right);
        station.setComment((comment==null)?"":comment);
        station.setProfiletype(profiletype);
        // The ID is taken before the station is added, so nextID does not count the new station
        // itself.
        station.setID(nextID());
        station.setLocked(lock);

        // A station whose shape has no radius vectors gets four, built from (0,0), (180,0), (90,0)
        // and (270,0).
        if (station.Shape.RadiusCollection.size()==0){
            station.Shape.RadiusCollection.add(new RadiusVector(0,0));
            station.Shape.RadiusCollection.add(new RadiusVector(180,0));
            station.Shape.RadiusCollection.add(new RadiusVector(90,0));
            station.Shape.RadiusCollection.add(new RadiusVector(270,0));
        }
        Data.add(station);
        return station.getID();
    }

    /**
     * Check error in survey
     * @return list of error
     */
    public ArrayList<DataError> reportError() {
        // Stations with fromID -1 are never checked. Every other station is flagged if its fromID
        // matches no station, or, when it is not a closure, if the depth change from its parent
        // exceeds its length: parent depth 10, depth 25 and length 12 give 15 > 12, so an error.
        // Each row rescans Data, so the cost grows with the square of the station count.
        ArrayList<DataError> result = new ArrayList<>();
        Data.forEach( row -> {
            if (row.getFromID() != -1) {
                if (Data.stream().noneMatch(r ->r.getID() == row.getFromID())) {
                    result.add(new DataError("Station " + row.getID() + " comes from unknown station", row.getID()));
                } else {
                    if (row.getClosureToID() == -1 &&
                            Math.abs(Data.stream().filter(r -> r.getID() == row.getFromID()).findAny().get().getDepth() - row.getDepth())> row.getLength()) {
                        result.add(new DataError("Station " + row.getID() + " length incoherent with depth variation", row.getID()));
                    }
                }
            }
        });
        return result;
    }
}
