package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.File;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.image.Image;

/**
 * Interface for data server plugins that Ariane uses.
 */
public interface DataServerPlugin extends Plugin{
    /**
     * Returns the survey file held by the plugin.
     * @return A <code>File</code> object pointing to the survey data
     */
    File getSurveyFile();
    /**
     * Passes the survey file to the plugin.
     * @param browserFile A <code>File</code> object pointing to the survey data
     */
    void setSurveyFile(File browserFile);

    /**
     * Commands travel as strings here, so the values of DataServerCommands are matched by their
     * names.
     * Returns the command <code>StringProperty</code> of the plugin.
     * 
     * @return The plugin's command property
     */
    StringProperty getCommandProperty();

    /**
     * Returns the survey held by the plugin.
     * @return The survey data of the plugin
     */
    CaveSurveyInterface getSurvey();
    /**
     * Sets the survey data for the plugin.
     * 
     * @param survey The survey data
     */
    void setSurvey(CaveSurveyInterface survey);

    /**
     * Tells the plugin to show its UI.
     */
    void showUI();

    Node getUINode();

    /**
     * Returns an icon that represents this plugin.
     * @return The image used for the plugin
     */
    Image getIcon();
}
