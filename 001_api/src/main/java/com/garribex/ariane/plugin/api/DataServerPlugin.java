package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.File;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.image.Image;

public interface DataServerPlugin extends Plugin{
    File getSurveyFile();
    void setSurveyFile(File f);

    /**
     * Commands travel as strings here, so the values of DataServerCommands are matched by their
     * names.
     */
    StringProperty getCommandProperty();

    CaveSurveyInterface getSurvey();
    void setSurvey(CaveSurveyInterface s);

    void showUI();

    Node getUINode();

    Image getIcon();
}
