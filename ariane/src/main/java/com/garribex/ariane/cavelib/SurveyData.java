package com.garribex.ariane.cavelib;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Description: One survey data row, with its LRUD radius shape.
 *
 */

@XmlRootElement(name = "SurveyData")
public final class SurveyData {

    /**
     * Runtime state is held in JavaFX properties marked transient; JAXB reads and writes through
     * the annotated getters instead.
     */
    @XmlTransient
    private SimpleIntegerProperty ID;                     // Point ID presently
    @XmlTransient
    private SimpleIntegerProperty FromID = new SimpleIntegerProperty();      // Starting ID presently
    @XmlTransient
    private final SimpleIntegerProperty ClosureToID;
    @XmlTransient
    private SimpleStringProperty Name;
    @XmlTransient
    private final SimpleStringProperty Section;
    @XmlTransient
    private final SimpleStringProperty Type;
    @XmlTransient
    private final SimpleStringProperty Explorer;
    @XmlTransient
    private final SimpleStringProperty Color = new SimpleStringProperty();      // javafx.scene.paint.Color value as string.
    @XmlTransient
    private final SimpleStringProperty Profiletype;
    @XmlTransient
    private LocalDate dategiven;
    @XmlTransient
    private final SimpleStringProperty Date;
    @XmlTransient
    private final SimpleDoubleProperty Length;
    @XmlTransient
    private final SimpleDoubleProperty Azimut;
    @XmlTransient
    private final SimpleDoubleProperty Inclination;
    @XmlTransient
    private final SimpleDoubleProperty Depth;
    @XmlTransient
    private final SimpleDoubleProperty DepthIn;
    @XmlTransient
    private final SimpleDoubleProperty Down;
    @XmlTransient
    private final SimpleDoubleProperty Up;
    @XmlTransient
    private final SimpleDoubleProperty Right;
    @XmlTransient
    private final SimpleDoubleProperty Left;
    @XmlTransient
    private final SimpleDoubleProperty Longitude;
    @XmlTransient
    private final SimpleDoubleProperty Latitude;
    @XmlTransient
    private final SimpleStringProperty Comment = new SimpleStringProperty();
    /**
     * The only field serialized directly; it holds the radius vectors that back Up, Down, Left and
     * Right.
     */
    public final ProfileShape Shape;
    @XmlTransient
    private final SimpleBooleanProperty Locked;





    /**
     * FromID, Name and ID are assigned again here, replacing the objects made by their field
     * initializers.
     */
    public SurveyData() {
        Date = new SimpleStringProperty();
        Explorer = new SimpleStringProperty();
        Name = new SimpleStringProperty();
        Section = new SimpleStringProperty();
        Type = new SimpleStringProperty();
        Azimut = new SimpleDoubleProperty();
        Depth = new SimpleDoubleProperty();
        DepthIn = new SimpleDoubleProperty();
        Down = new SimpleDoubleProperty();
        Inclination = new SimpleDoubleProperty();
        Latitude = new SimpleDoubleProperty();
        Left = new SimpleDoubleProperty();
        Length = new SimpleDoubleProperty();
        Longitude = new SimpleDoubleProperty();
        Right = new SimpleDoubleProperty();
        Up = new SimpleDoubleProperty();
        ClosureToID = new SimpleIntegerProperty();
        FromID = new SimpleIntegerProperty();
        ID = new SimpleIntegerProperty();
        Locked = new SimpleBooleanProperty();
        Profiletype = new SimpleStringProperty();
        Name = new SimpleStringProperty();
        ID = new SimpleIntegerProperty();
        Shape = new ProfileShape();

        // The listeners keep the radius shape in step whenever an LRUD property changes, including
        // changes made through binding.
        Left.addListener(onChangeLeftListener());
        Right.addListener(onChangeRightListener());
        Down.addListener(onChangeDownListener());
        Up.addListener(onChangeUpListener());
    }


    //////////////////////////////////////////////////////////////////// SurveyData
    @XmlElement(name = "ID")
    //use XmlAttribute if you want write this element as attribute
    public int getID() {
        return ID.get();
    }
    public void setID(int _ID) {
        this.ID.set(_ID);
    }

    @XmlElement(name = "FromID")
    //use XmlAttribute if you want write this element as attribute
    public int getFromID() {
        return FromID.get();
    }
    public void setFromID(int _FromID) {
        this.FromID.set(_FromID);
    }
    public IntegerProperty FromIDProperty() {
        return FromID;
    }

    @XmlElement(name = "ClosureToID")
    //use XmlAttribute if you want write this element as attribute
    public int getClosureToID() {
        return ClosureToID.get();
    }
    public void setClosureToID(int _ClosureToID) {
        this.ClosureToID.set(_ClosureToID);
    }

    public IntegerProperty ClosureToIDProperty() { return ClosureToID; }

    @XmlElement(name = "Name")
    //use XmlAttribute if you want write this element as attribute
    public String getName() {
        return Name.get();
    }
    public void setName(String _Name) {
        this.Name.set(_Name);
    }

    public StringProperty NameProperty() {
        return Name;
    }

    @XmlElement(name = "Section")
    //use XmlAttribute if you want write this element as attribute
    public String getSection() {
        return Section.get();
    }
    public void setSection(String _section) {
        this.Section.set(_section);
    }

    public StringProperty SectionProperty() {
        return Section;
    }

    @XmlElement(name = "Type")
    //use XmlAttribute if you want write this element as attribute
    public String getType() {
        // Upper-cased on both read and write; a Type never set reads as null.
        return Type.get() == null ? null : Type.get().toUpperCase();
    }
    public void setType(String _Type) {
        this.Type.set(_Type.toUpperCase());
    }

    public StringProperty TypeProperty() {
        return Type;
    }

    @XmlElement(name = "Explorer")
    //use XmlAttribute if you want write this element as attribute
    public String getExplorer() {
        return Explorer.get();
    }
    public void setExplorer(String _Explorer) {
        this.Explorer.set(_Explorer);
    }

    public StringProperty ExplorerProperty() {
        return Explorer;
    }


    @XmlElement(name = "Color")
    public String getColor() {
        return Color.get();
    }
    public void setColor(String _color) { this.Color.set(_color); }

    public StringProperty ColorProperty() { return Color; }

    @XmlElement(name = "Profiletype")
    //use XmlAttribute if you want write this element as attribute
    public String getProfiletype() {
        // Same upper-casing as Type; never set reads as null.
        return Profiletype.get() == null ? null : Profiletype.get().toUpperCase();
    }
    public void setProfiletype(String _Profiletype) {
        this.Profiletype.set(_Profiletype.toUpperCase());
    }

    public StringProperty ProfiletypeProperty() {
        return Profiletype;
    }
    @XmlElement(name = "Date")
    public String getDate() {
        // Falls back to today's date when no date was set or the stored text is empty, so an
        // absent date serializes as the current day.
        if ("".equals(Date.get()) || dategiven == null)
            return LocalDate.now().toString();
        else
            return dategiven.toString();
    }

    public void setDate(String _Date) {
        // LocalDate.parse needs ISO form such as 2020-01-31 and throws otherwise; Date then holds
        // the normalized text.
        dategiven = LocalDate.parse(_Date);
        Date.set(dategiven.toString());
    }

    public SimpleStringProperty DateProperty() {
        return Date;
    }

    /////////////////////////////////////// Measures zone ///////////////////////////////////////




    @XmlElement(name = "Length")
    //use XmlAttribute if you want write this element as attribute
    public double getLength() {
        return Length.get();
    }
    public void setLength(double _Length) {

        this.Length.set(_Length);
    }

    public DoubleProperty LengthProperty() {
        return Length;
    }

    @XmlElement(name = "Azimut")
    //use XmlAttribute if you want write this element as attribute
    public double getAzimut() {
        return Azimut.get();
    }
    public void setAzimut(double _azimut) {
        this.Azimut.set(_azimut);
    }

    public DoubleProperty AzimutProperty() {
        return Azimut;
    }

    @XmlElement(name = "Inclination")
    //use XmlAttribute if you want write this element as attribute
    public double getInclination() {
        return Inclination.get();
    }
    public void setInclination(double _inclination) {
        this.Inclination.set(_inclination);
    }

    public DoubleProperty InclinationProperty() {
        return Inclination;
    }

    @XmlElement(name = "Depth")
    //use XmlAttribute if you want write this element as attribute
    public double getDepth() {
        return Depth.get();
    }
    public void setDepth(double _Depth) {
        this.Depth.set(_Depth);
    }

    public DoubleProperty DepthProperty() {
        return Depth;
    }

    @XmlElement(name = "DepthIn")
    //use XmlAttribute if you want write this element as attribute
    public double getDepthIn() {
        return DepthIn.get();
    }
    public void setDepthIn(double _DepthIn) {
        this.DepthIn.set(_DepthIn);
    }

    public DoubleProperty DepthInProperty() {
        return DepthIn;
    }

    /// LRUD
    private double getRadiusRayon(double searchedAngle) {

        if (Shape == null) return 0;

        // Length of the first radius vector with exactly this angle, 0 if none
        return Shape.RadiusCollection
                .stream()
                .filter(r -> r.getAngle() == searchedAngle)
                .mapToDouble(RadiusVector::getLength)
                .findFirst()
                .orElse(0);
    }
    @XmlElement(name = "Down")
    //use XmlAttribute if you want write this element as attribute
    public double getDown() {
        // The value is read from the shape, not from the Down property.
        return getRadiusRayon(180);
    }

    public void setDown(double _Down) {

        // Shape first, then the property; the property change fires the listener, which updates
        // the shape a second time with the same value.
        UpdateRadiusRayon(180, _Down);


        this.Down.set(_Down);
    }

    public DoubleProperty DownProperty() {
        return Down;
    }

    @XmlElement(name = "Up")
    //use XmlAttribute if you want write this element as attribute
    public double getUp() {
        return getRadiusRayon(0);
    }
    public void setUp(double _Up) {

        UpdateRadiusRayon(0, _Up);

        this.Up.set(_Up);
    }

    public DoubleProperty UpProperty() {
        return Up;
    }

    @XmlElement(name = "Right")
    //use XmlAttribute if you want write this element as attribute
    public double getRight() {
        return getRadiusRayon(90);
    }
    public void setRight(double _Right) {

        UpdateRadiusRayon(90, _Right);

        this.Right.set(_Right);
    }

    public DoubleProperty RightProperty() {
        return Right;
    }

    @XmlElement(name = "Left")
    //use XmlAttribute if you want write this element as attribute
    public double getLeft() {
        return getRadiusRayon(270);
    }
    public void setLeft(double _Left) {

        UpdateRadiusRayon(270, _Left);

        this.Left.set(_Left);
    }

    public DoubleProperty LeftProperty() {
        return Left;
    }

    /**
     * Sets the length for the given angle, or adds a vector if none exists and the value is
     * positive; a zero value for a missing angle adds nothing.
     */
    public void UpdateRadiusRayon(double angle, double newValue) {
        if (Shape == null) return;

        // Angles closer than 0.05° are considered to represent the same value.
        Predicate<RadiusVector> isAngle = radiusVector ->
                Math.abs(radiusVector.getAngle() - angle) < .05;

        if (Shape.RadiusCollection.stream().anyMatch(isAngle)) {
            Shape.RadiusCollection.forEach(radiusVector -> {
                if (isAngle.test(radiusVector))
                    radiusVector.setLength(newValue);
            });
        } else if (newValue > 0)
            Shape.RadiusCollection.add(new RadiusVector(angle, newValue));

        // Clean doubles immediately
        List<Double> lst = Shape.RadiusCollection
                .stream()
                .map(RadiusVector::getAngle)
                .distinct()
                .collect(Collectors.toList());

        // For each angle held more than once, keeps the first vector found and moves it to the end
        // of the list.
        lst.stream()
                .filter(d -> Shape.RadiusCollection.stream()
                        .filter(r -> r.getAngle() == d)
                        .count() > 1)
                .forEach(d -> {
                    // Keep and remove duplicate
                    RadiusVector _current = Shape.RadiusCollection
                            .stream()
                            .filter(r -> r.getAngle() == d)
                            .findFirst()
                            .get();

                    // Removes every vector with this angle, including the kept one, which is then
                    // added back.
                    Shape.RadiusCollection.removeIf(r -> r.getAngle() == d);

                    Shape.RadiusCollection.add(_current);

                });

    }

    @XmlElement(name = "Longitude")
    //use XmlAttribute if you want write this element as attribute
    public double getLongitude() {
        return Longitude.get();
    }
    public void setLongitude(double _Longitude) {
        this.Longitude.set(_Longitude);
    }

    public DoubleProperty LongitudeProperty() {
        return Longitude;
    }

    @XmlElement(name = "Latitude")
    //use XmlAttribute if you want write this element as attribute
    public double getLatitude() {
        return Latitude.get();
    }
    public void setLatitude(double _Latitude) {
        this.Latitude.set(_Latitude);
    }

    public DoubleProperty LatitudeProperty() {
        return Latitude;
    }


    @XmlElement(name = "Comment")
    public String getComment() {
        return Comment.get();
    }
    public void setComment(String _Comment) {
        Comment.set(_Comment);
    }
    public StringProperty CommentProperty() {
        return Comment;
    }


    ////////////////////////////////////////////////////////////////////////////////////////



    private ChangeListener<Number> onChangeLeftListener() {
        // Fires only on an actual value change, so setting the same value twice does not reach the
        // shape.
        return (observable, oldValue, newValue) -> {
            UpdateRadiusRayon(270, newValue.doubleValue());

        };
    }

    private ChangeListener<Number> onChangeRightListener() {
        return (observable, oldValue, newValue) -> {
            UpdateRadiusRayon(90, newValue.doubleValue());

        };
    }

    private ChangeListener<Number> onChangeDownListener() {
        return (observable, oldValue, newValue) -> {
            UpdateRadiusRayon(180, newValue.doubleValue());

        };
    }

    private ChangeListener<Number> onChangeUpListener() {
        return (observable, oldValue, newValue) -> {
            UpdateRadiusRayon(0, newValue.doubleValue());

        };
    }

    ////////////////////////////////////////////
    // LRUD
    ////////////////////////////////////////////


    @XmlElement(name = "Locked")
    //use XmlAttribute if you want write this element as attribute
    public Boolean isLocked() {
        // Unboxes through get; the property itself is never null.
        return Locked.get();
    }
    public void setLocked(Boolean _locked) {
        // A null argument stores false, through BooleanProperty.setValue.
        this.Locked.setValue(_locked);
    }

    public BooleanProperty LockedProperty() {
        return Locked;
    }

    // Update LRUD properties from the radius shape
    public void updateLRUD() {
        // Reads the shape and writes it back through the setters, which refreshes the LRUD
        // properties; the shape values stay the same.
        setLeft(getRadiusRayon(270));
        setRight(getRadiusRayon(90));
        setUp(getRadiusRayon(0));
        setDown(getRadiusRayon(180));
    }
}
