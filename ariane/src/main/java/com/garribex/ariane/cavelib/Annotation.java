/*
 * Plain JAXB-bound record of a note attached to survey data. It holds a message, an ID, a type,
 * the action it came from, two station IDs, a section name and a density graph. CaveSurvey writes
 * a list of these under ListAnnotation, and each value is mapped through its getter and setter
 * pair.
 */
package com.garribex.ariane.cavelib;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Annotation")
public final class Annotation {
    private String message;
    private int ID;
    private TypeAnnotation type;
    private String fromAction;
    /**
     * Both station attachments start at -1, the same value as Constant.NOT_DEFINED, and stay there
     * until a setter supplies a station ID.
     */
    private int attachStationA = -1;
    private int attachStationB = -1;
    private String attachSection;
    private DensityGraph attachedDensityGraph;

    /**
     * With nillable, a null graph is written as an explicit nil element instead of being left out
     * of the XML.
     */
    @XmlElement(name = "attachedDensityGraph", nillable = true)
    public DensityGraph getAttachedDensityGraph() {
        return attachedDensityGraph;
    }

    public void setAttachedDensityGraph(DensityGraph attachedDensityGraph) {
        this.attachedDensityGraph = attachedDensityGraph;
    }

    /**
     * The graph is created here, so an annotation built with new, or by JAXB through this
     * no-argument constructor, starts with an empty DensityGraph rather than null.
     */
    public Annotation() {
        attachedDensityGraph= new DensityGraph();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public TypeAnnotation getType() {
        return type;
    }

    public void setType(TypeAnnotation type) {
        this.type = type;
    }

    public String getFromAction() {
        return fromAction;
    }

    public void setFromAction(String fromAction) {
        this.fromAction = fromAction;
    }

    public int getAttachStationA() {
        return attachStationA;
    }

    public void setAttachStationA(int attachStationA) {
        this.attachStationA = attachStationA;
    }

    public int getAttachStationB() {
        return attachStationB;
    }

    public void setAttachStationB(int attachStationB) {
        this.attachStationB = attachStationB;
    }

    public String getAttachSection() {
        return attachSection;
    }

    public void setAttachSection(String attachSection) {
        this.attachSection = attachSection;
    }
}
