/*
 * Reads cave surveys from JAXB XML, TRO and DAT text and XLSX, and writes them as XML, a MAK line
 * plus a DAT file, KML, SVG and XLSX. Stations live in the inherited Data list, linked into trees
 * by fromID, with closureToID marking loop closures. The text importers parse rows into ShotRow
 * objects and group them by section. They hand each shot to the inherited addStation so it hangs
 * on a station already found in Data, then removeDuplicateStarts folds STARTs onto same-named
 * stations. KML and SVG export draw the inherited linesToDraw geometry and keep only items whose
 * ID bit is set in merge.
 */
package com.garribex.ariane.cavelib;

import com.garribex.ariane.tools.Utils;

import de.micromata.opengis.kml.v_2_2_0.Document;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.LineString;
import de.micromata.opengis.kml.v_2_2_0.LineStyle;
import de.micromata.opengis.kml.v_2_2_0.Location;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Style;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;

/**
 * Adds file import and export on top of the inherited Cave3D model; the loaders fill fields such
 * as Data, Unit and CaveName, and the exporters read them back along with the drawing data Cave3D
 * holds.
 */
public final class CaveFile extends Cave3D 
{
    public String url;
    public boolean isDisplayed;
    public InputStream inStream;
    /**
     * Built by initTaskImportTMLFile around this cave; a JavaFX Task can run only once, so each
     * import needs a new one.
     */
    public Task<Void> importTMLFileTask;

 /**
  * Creates a cave whose inherited fields keep the values Cave3D gives them; the loaders below then
  * fill Data.
  */
 public CaveFile(){
        
    }
    
    /**
     * Copies references, not contents: the new cave shares the same Data, listLoop, listCorrection
     * and childrenByFrom objects with the source, so a change made through either one is seen by
     * both. CaveName, note and GeoCoding are not copied.
     */
    public CaveFile(CaveFile cave)
    {
        this.Data = cave.Data;
        this.Unit = cave.Unit;
        this.listLoop = cave.listLoop;
        this.listCorrection = cave.listCorrection;
        this.childrenByFrom = cave.childrenByFrom;
    }
    
    
     /**
      * JAXB failures are logged and thrown. The stream is left open for the caller to close.
      */
     public void saveTMLFile(OutputStream fos) throws JAXBException
    {
       try 
       {               
            // A new context is created from CaveSurvey on every save; it is the same class that
            // loadTMLFile and readCaveSurvey unmarshal into.
            JAXBContext context = JAXBContext.newInstance(CaveSurvey.class);
            Marshaller marshaller = context.createMarshaller(); 
         
            // Formatted output writes indented XML with line breaks instead of one long line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
           
            marshaller.marshal(this, fos); 
       }
       catch (JAXBException ex) 
       {
            Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, null, ex);
            // Rethrowing after logging lets the caller see the failure; the log entry carries no
            // message, only the exception.
            throw ex;
       }
       
    }  

    /**
     * Call this before each import, because the task kept in importTMLFileTask is replaced and a
     * Task that has already run cannot be restarted.
     */
    public void initTaskImportTMLFile()
    {
     importTMLFileTask = new ImportTMLFileTask(this);
    }
    
    /**
     * Unmarshals a CaveSurvey from the stream and then moves its fields onto this cave. A JAXB
     * failure leaves the current cave untouched, because the swap starts only after unmarshal
     * returns.
     */
    public void loadTMLFile(InputStream filename) throws JAXBException
    {   
      JAXBContext jaxbContext   = JAXBContext.newInstance(CaveSurvey.class);
	  Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	  CaveSurvey fileCave       = (CaveSurvey) jaxbUnmarshaller.unmarshal(filename);
      
      // Clears the old list in place before Data is pointed at the loaded one, so any cave that
      // shares that list through the copy constructor is emptied as well.
      this.Data.clear();
      this.Data               = fileCave.Data;
      this.note            = fileCave.note;
      this.Unit               = fileCave.Unit;
      this.CaveName        = fileCave.CaveName;
      this.GeoCoding        = fileCave.GeoCoding;
        
      // These three steps work on the new Data, in this order: closure shots get the CLOSURE type,
      // stations with no radius vectors get default ones, and shapes flagged as having default
      // lengths get their lengths reset.
      this.setClosureTypes();
      this.initMissingRadii();
      this.applyShapeUpdates();
      this.setListAnnotation(fileCave.getListAnnotation());
                  
    }
    
    /**
     * Looks a station up by name to choose the walk direction in the text importers. It first
     * wants a non-START station of that name in the given section. Failing that, it takes any
     * station of that name in any section, START or not, and returns -1 only when the name is
     * absent from Data. When several stations match, the first in Data order wins.
     */
    private int findStationId(String name, String section)
    {
        // Leaving START out here lets a real station win over a START of the same name; the
        // fallback below drops this rule and the section rule together.
        List<SurveyData> resultats = this.Data.stream().filter(point -> (point.getName().equals(name) && point.getSection().equals(section) && !point.getType().equals(TypeShot.START.name()))).collect(Collectors.toList());
        
        if (resultats.isEmpty())
        {
            resultats = this.Data.stream().filter(point -> (point.getName().equals(name))).collect(Collectors.toList());
            
            if (resultats.isEmpty())            
                return -1;
            else return resultats.get(0).getID();
        }
        else return resultats.get(0).getID();
    }
    
    /**
     * Exact lookup used while a section is being built: name and section must both match, START
     * stations count, and the first match in Data order is returned, or -1. Because the importers
     * add stations as they go, a station created by an earlier shot of the same section is found
     * here.
     */
    private int findStationIdInSection(String name, String section)
    {
        List<SurveyData> resultate = this.Data.stream().filter(point -> (point.getName().equals(name) && point.getSection().equals(section))).collect(Collectors.toList());
        
        return resultate.stream().mapToInt(SurveyData::getID).findFirst().orElse(-1);
    }
    
     /**
      * Reads a TRO text survey. Each shot row becomes a ShotRow, and each Param line opens a new
      * section named Section1, Section2 and so on; the shots are then turned into stations section
      * by section. A row with fewer than two tokens throws ArrayIndexOutOfBoundsException, because
      * from and to are read outside the try blocks. Missing or unreadable numeric columns become
      * 0.
      */
     public void loadTROFile(File filename) throws IOException 
    {
        List<ShotRow> liste            = new ArrayList<>();
         
        String lineText         = "";         
        int numSurvey           = 0, i=0;
        // The rows read here carry no date, so every shot gets today's date.
        LocalDate date          = LocalDate.now();
  
        CaveName            = "Import TRO"; 
        String section          = "";
        String color            = "";            
      
        try (BufferedReader br = new BufferedReader(new FileReader(filename.getPath()))) 
        {
                       
            //lectura cabecera
            lineText = br.readLine();
            lineText = br.readLine();
            lineText = br.readLine();
            lineText = br.readLine();
            lineText = br.readLine();
            // The five reads before this one drop header lines; this sixth line is the first one
            // the loop examines.
            lineText = br.readLine();                
            
            // Parsing stops at the first line containing "[Configuration"; if readLine returns
            // null before that, contains throws NullPointerException.
            while(!lineText.contains("[Configuration"))
            {             
                 
                // The first space-separated token decides what the row is: Param opens a new
                // section, and anything else is a shot.
                if (lineText.split(" ")[0].equals("Param")) 
                {                
                    numSurvey++;
                    
                    section  = "Section"+numSurvey;   
                    // numSurvey is incremented first, so the first section takes color index 1;
                    // the modulo wraps the index once there are more sections than predefined
                    // colors.
                    color  = Constant.PREDEFINED_COLOR[numSurvey % Constant.PREDEFINED_COLOR.length];
                    
                    // This read discards the line after Param; the next read becomes the line the
                    // loop examines.
                    lineText = br.readLine();                         
                    lineText = br.readLine();
                    
                }
                else
                {   
                    i++;
                    List<String> linea = new ArrayList<>(Arrays.asList(lineText.split(" ")));                   
                    
                    // Splitting on single spaces leaves empty strings between repeated spaces, and
                    // dropping them makes any run of spaces one separator, so "A1   A2  5.2" gives
                    // A1, A2 and 5.2.
                    Object[] cadena = linea.stream().filter(s -> !s.equals("")).toArray();
            
                    ShotRow shot = new ShotRow();

                    shot.section = section;
                    shot.colour = color;
                    shot.explorer  = "Unknown";
                    // Token order is from, to, length, bearing and inclination, then left, right,
                    // up and down in tokens 5 to 8.
                    shot.from = cadena[0].toString();
                    shot.to = cadena[1].toString();
                    shot.date = date;

                    // Each numeric column is parsed on its own. A bad or missing token becomes 0
                    // without stopping the row, because catching Exception also covers the
                    // ArrayIndexOutOfBoundsException a short row raises.
                    try
                    {
                        shot.length = Double.parseDouble(cadena[2].toString());
                    }
                    catch(Exception ex)
                    {
                        shot.length = 0;
                    }

                    try
                    {
                        shot.bearing = Double.parseDouble(cadena[3].toString());                 
                    }
                    catch(Exception ex)
                    {
                        shot.bearing = 0;
                    }                

                    try
                    {
                        // The inclination is stored with its sign flipped; a value that fails to
                        // parse stays 0.
                        shot.inclination = -Double.parseDouble(cadena[4].toString());
                    }
                    catch(Exception ex)
                    {
                        shot.inclination = 0;
                    }

                    try
                    {
                        shot.left = Double.parseDouble(cadena[5].toString());
                    }
                    catch(Exception ex)
                    {
                        shot.left = 0;
                    }                

                    try
                    {
                        shot.right = Double.parseDouble(cadena[6].toString());
                    }
                    catch(Exception ex)
                    {
                        shot.right = 0;
                    }

                    try
                    {
                        shot.up = Double.parseDouble(cadena[7].toString());
                    }
                    catch(Exception ex)
                    {
                        shot.up = 0;
                    }
                    
                    try
                    {
                        shot.down = Double.parseDouble(cadena[8].toString());
                    }
                   catch(Exception ex)
                    {
                        shot.down = 0;
                    }  

                    liste.add(shot);
                    
                    // A single empty line between shots is skipped; whatever line is read after it
                    // is examined as it stands.
                    lineText = br.readLine();  
                    if (lineText.equals(""))
                        lineText = br.readLine();
                }                               
            }
        }     
      
        // Groups the shots by section, with sections in first-seen order. The sort is stable and
        // every shot in a group has the same section, so sorting keeps file order. Each group is
        // added as a whole, so a later section can attach to stations from earlier ones.
        liste.stream().map(point -> point.section).distinct().map(name -> liste.stream().filter(p -> p.section.equals(name)).sorted(Comparator.comparing(ShotRow::getSection)).collect(Collectors.toList())).forEach(k -> 
        {
            // walk the section backwards when only its last station is already known
            boolean forward     = true;

                // Forward is the default. The walk turns backward only when the first shot's from
                // station is unknown and the last shot's to station is known; when neither is
                // known, it stays forward and starts a new tree.
                if (findStationId(k.get(0).from,k.get(0).section) != -1)
                        forward     = true;
                else if (findStationId(k.get(k.size()-1).to,k.get(k.size()-1).section) != -1)
                    forward     = false;

           if (forward)
           {
                for (ShotRow shot : k)
                {                     
                    // Neither end is in this section yet, so a START is created at the from
                    // station with zero values and no parent, and the checks just below then find
                    // it. For a first shot A→B, START A is made and B is then added from it.
                    if (findStationIdInSection(shot.from,shot.section) == -1 &&
                        findStationIdInSection(shot.to,shot.section) == -1)
                    {
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.from,
                                    0,
                                    0,
                                    0,
                                    0,
                                    -1,
                                    -1,
                                    TypeShot.START.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);    
                    }
                        
                    // Both ends already exist, which closes a loop: the to station is added again
                    // under a name with a trailing asterisk, so B becomes B*, and the leg is kept
                    // without a second station named B.
                    if (findStationIdInSection(shot.from,shot.section) != -1 &&
                        findStationIdInSection(shot.to,shot.section) != -1)
                    {
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to + "*",
                                    shot.bearing,
                                    shot.length,
                                    -1,
                                    shot.inclination,
                                    findStationIdInSection(shot.from,shot.section),
                                    -1,
                                    TypeShot.REAL.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    shot.up,
                                    shot.down,
                                    shot.left,
                                    shot.right,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);
                    }
                    else
                    {
                        // Normal case: the to station hangs on the known from station with the
                        // bearing as read. The lookups are repeated instead of cached, because the
                        // START branch above may just have added a station.
                        if (findStationIdInSection(shot.from,shot.section) != -1)
                        {
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.to,
                                        shot.bearing,
                                        shot.length,
                                        -1,
                                        shot.inclination,
                                        findStationIdInSection(shot.from,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);

                        }                                
                        else
                        {
                            // Only the to station exists, so the from station is added as its
                            // child with the bearing reversed: 270 becomes 90, and 45 becomes 225.
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.from,
                                        ((shot.bearing+180)%360),
                                        shot.length,
                                        -1,
                                        shot.inclination,
                                        findStationIdInSection(shot.to,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);
                        }
                        
                    }
                }  
           }
           else
           {
                // Walks from the last shot back, so each shot finds its to station already known
                // and adds its from station through the reversed-bearing branch.
                for (int i2 = k.size()-1; i2 >= 0; i2--)
                {
                    ShotRow shot = k.get(i2);

                    if (findStationIdInSection(shot.from,shot.section) == -1 &&
                        findStationIdInSection(shot.to,shot.section) == -1)
                    {
                        // In the backward walk, a section with no known station starts at the to
                        // end of its last shot instead of the from end of its first.
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to,
                                    0,
                                    0,
                                    0,
                                    0,
                                    -1,
                                    -1,
                                    TypeShot.START.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);
                    }

                    if (findStationIdInSection(shot.from,shot.section) != -1 &&
                        findStationIdInSection(shot.to,shot.section) != -1)
                    {
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to + "*",
                                    shot.bearing,
                                    shot.length,
                                    -1,
                                    shot.inclination,
                                    findStationIdInSection(shot.from,shot.section),
                                    -1,
                                    TypeShot.REAL.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    shot.up,
                                    shot.down,
                                    shot.left,
                                    shot.right,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);
                    }
                    else
                    {
                        if (findStationIdInSection(shot.from,shot.section) != -1)
                        {
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.to,
                                        shot.bearing,
                                        shot.length,
                                        -1,
                                        shot.inclination,
                                        findStationIdInSection(shot.from,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);
                        }                                
                        else
                        {
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.from,
                                        ((shot.bearing+180)%360),
                                        shot.length,
                                        -1,
                                        shot.inclination,
                                        findStationIdInSection(shot.to,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);
                        }

                    }
                }
           }
        });                
        
        // Runs once after all sections are built, so the STARTs of sections that reuse a station
        // from another section are folded onto that station.
        removeDuplicateStarts(); 
    }
    
     /**
      * Reads a DAT text file made of survey blocks: a cave name line, a SURVEY NAME line, a date
      * line, team lines and four skipped lines, then shot rows up to a form-feed line. Blocks
      * repeat until an empty line, the end of the stream, or a line starting with character 26,
      * which exportDATFile writes last. The shots are then turned into stations, with depths
      * computed as each is added. Depths are then aligned across sections, and duplicate STARTs
      * are folded.
      */
     public void loadDATFile(File filename) 
    {
        List<ShotRow> liste      = new ArrayList<>();
  
        String lineText     = "";          
        int i               = 0;
        int numSurvey       = 0;
      
        try (BufferedReader br = new BufferedReader(new FileReader(filename.getPath()))) 
        {                    
            lineText = br.readLine();
                                    
            while(lineText != null && (lineText.length() > 0 && lineText.charAt(0) != 26 ))
            {                             
                // Unlike in the TRO loader, the color is picked before numSurvey grows, so the
                // first block uses color index 0.
                String color        = Constant.PREDEFINED_COLOR[numSurvey % Constant.PREDEFINED_COLOR.length];
                numSurvey++;
                // Each block overwrites CaveName, so the name of the last block is the one kept.
                CaveName            = lineText;
                String section      = br.readLine();
             
                // substring(13) drops the 13-character "SURVEY NAME: " prefix that exportDATFile
                // writes and leaves the section name; a shorter line throws
                // StringIndexOutOfBoundsException.
                if (section != null && !section.isEmpty())
                    section = section.substring(13);     
                             
                // If the date line is missing, this array of 20 nulls stays in place and parsing
                // its tokens fails into the catch below.
                String[] cadena    = new String[20];
                String linea        = br.readLine();
                
                if (linea!=null)
                    cadena =linea.split(" ");
                              
                // With fewer than five tokens, reading token 4 below fails and is caught, so the
                // date stays today.
                if (cadena.length < 5)
                    cadena[0] = "";

                LocalDate date = LocalDate.now();
                 
                try
                {
                   // Tokens follow the "SURVEY DATE: month day year" layout that exportDATFile
                   // writes, so token 2 is the month, token 3 the day and token 4 the year.
                   date =  LocalDate.of(    Integer.parseInt(cadena[4]),//YEAR
                                            Integer.parseInt(cadena[2]),//MONTH
                                            Integer.parseInt(cadena[3]));//DAY 
                }
                catch(Exception ex)
                {
                    // An unreadable date is logged at INFO, and today's date is kept for the whole
                    // block.
                    Logger.getLogger(CaveFile.class.getName()).log(Level.INFO, null, ex); 
                }                 
                         
                // Skips the SURVEY TEAM: line; the line after it holds the explorer names used for
                // every shot of the block.
                br.readLine();
                String explorer     = br.readLine();
                // These four reads skip the declination line, a blank line, the column header and
                // another blank line, matching the layout exportDATFile writes.
                br.readLine();
                br.readLine();
                br.readLine();
                br.readLine();
                linea                   = br.readLine();
                                                
                // A block's rows end at a line that is exactly a form feed; if the stream ends
                // first, linea is null and equals throws NullPointerException.
                while (!linea.equals("\f"))
                {
                         // The leading space becomes a separator, so after the split, token 0 is
                         // empty and the columns start at 1: " A1  A2  3.00" becomes
                         // ";A1;A2;3.00", which splits into "", A1, A2 and 3.00.
                         linea = " " + linea;     
                         // collapse every run of spaces into a single separator
                         StringBuilder cadena2 = new StringBuilder(linea.replace("                        ", ";"));
                         // The patterns run from longest to shortest, so a run of up to 24 spaces
                         // is swapped whole for one separator; a 3-space run is already ";" before
                         // the 2-space and 1-space patterns are tried.
                         cadena2 = new StringBuilder(cadena2.toString().replace("                       ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                      ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                     ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                    ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                   ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                  ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                 ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("                ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("               ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("              ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("             ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("            ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("           ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("          ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("         ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("        ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("       ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("      ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("     ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("    ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("   ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace("  ", ";"));
                         cadena2 = new StringBuilder(cadena2.toString().replace(" ", ";"));
                         String[] cadena3 = cadena2.toString().split(";");                                         
                         StringBuilder cadena4 = new StringBuilder();
                         
                         // Tokens from index 10 onward form the comment, each followed by one
                         // space, so words that the spacing split apart are joined again.
                         if (cadena3.length >= 11)
                         {
                             for (int i2 = 10; i2 < cadena3.length; i2++)
                            {
                                cadena4.append(cadena3[i2]).append(" ");
                            }
                         }

                         // Columns 1 to 9 are from, to, length, bearing, inclination, left, up,
                         // down and right, as in the header exportDATFile writes. Rows with nine
                         // tokens or fewer, such as blank lines, are skipped. A non-numeric value
                         // in columns 3 to 9 throws NumberFormatException out of the method.
                         if (cadena3.length > 9)
                         {
                             liste.add(new ShotRow(i,
                                                    section,
                                                    color,
                                                    explorer,
                                                    date,
                                                    cadena3[1],
                                                    cadena3[2], 
                                                    Double.parseDouble(cadena3[3]),                                      
                                                    Double.parseDouble(cadena3[4]), 
                                                    Double.parseDouble(cadena3[5]), 
                                                    Double.parseDouble(cadena3[6]),
                                                    Double.parseDouble(cadena3[9]),
                                                    Double.parseDouble(cadena3[7]),
                                                    Double.parseDouble(cadena3[8]),                          
                                                    cadena4.toString()));

                             // i keeps counting across blocks, so every ShotRow of the file gets a
                             // different number.
                             i++;
                         }
                     
                     linea = br.readLine();
                }
                lineText = br.readLine();          
            }    
        }
        catch (IOException e)
        {
            // The IOException escapes unchanged, even though the method declares no checked
            // exception.
            throw sneakyThrow(e);
        }

         liste.stream().map(point -> point.section).distinct().map(name -> liste.stream().filter(k -> k.section.equals(name)).sorted(Comparator.comparing(ShotRow::getSection)).collect(Collectors.toList())).forEach(k -> 
                {
                    // walk the section backwards when only its last station is already known
                    boolean forward     = true;                      
                         
                    // Same direction rule as in the TRO loader: the walk goes backward only when
                    // the first from station is unknown and the last to station is known.
                    if (findStationId(k.get(0).from,k.get(0).section) != -1)
                        forward     = true;
                    else if (findStationId(k.get(k.size()-1).to,k.get(k.size()-1).section) != -1)
                        forward     = false;

           if (forward)
           {
                for (ShotRow shot : k)
                {                     
                    if (findStationIdInSection(shot.from,shot.section) == -1 &&
                        findStationIdInSection(shot.to,shot.section) == -1)
                    {
                        // A START gets depth 0. The stations below it get depths relative to it,
                        // which the pass over STARTs later aligns with other sections.
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.from,
                                    0,
                                    0,
                                    0,
                                    0,
                                    -1,
                                    -1,
                                    TypeShot.START.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);    
                    }
                        
                    if (findStationIdInSection(shot.from,shot.section) != -1 &&
                        findStationIdInSection(shot.to,shot.section) != -1)
                    {
                        // The closing leg becomes a new station named with an asterisk; its depth
                        // is derived from the from station, as for any normal shot.
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to + "*",
                                    shot.bearing,
                                    shot.length,
                                    -1,
                                    Utils.roundTo1Decimal(findByID(findStationIdInSection(shot.from,shot.section)).getDepth()-Math.sin(shot.inclination/360*2*Math.PI)*shot.length),                            
                                    findStationIdInSection(shot.from,shot.section),
                                    -1,
                                    TypeShot.REAL.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    shot.up,
                                    shot.down,
                                    shot.left,
                                    shot.right,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);
                    }
                    else
                    {
                        if (findStationIdInSection(shot.from,shot.section) != -1)
                        {
                        // The depth comes from the from station: its depth minus
                        // sin(inclination)·length, rounded to one decimal, so a positive
                        // inclination lowers the depth value. A from depth of 5, an inclination of
                        // 30 and a length of 10 give 5 − 0.5·10 = 0.0.
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to,
                                    shot.bearing,
                                    shot.length,
                                    -1,
                                    Utils.roundTo1Decimal(findByID(findStationIdInSection(shot.from,shot.section)).getDepth()-Math.sin(shot.inclination/360*2*Math.PI)*shot.length),
                                    findStationIdInSection(shot.from,shot.section),
                                    -1,
                                    TypeShot.REAL.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    shot.up,
                                    shot.down,
                                    shot.left,
                                    shot.right,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);

                        }                                
                        else
                        {
                            // Only the to station exists here, so the from station hangs on it with
                            // the bearing reversed, and its depth is derived from it with the
                            // inclination negated. For example, to-depth 8, inclination 30 and
                            // length 4 give 8 − sin(−30°)·4 = 10.0.
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.from,
                                        ((shot.bearing+180)%360),
                                        shot.length,
                                        -1,
                                        Utils.roundTo1Decimal(findByID(findStationIdInSection(shot.to,shot.section)).getDepth()-Math.sin(-shot.inclination/360*2*Math.PI)*shot.length),
                                        findStationIdInSection(shot.to,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);
                        }
                        
                    }
                }  
           }
           else
           {
                // Walks from the last shot back; with the last to station known, each shot takes
                // the reversed-bearing branch and adds its from station with the depth worked out
                // from the negated inclination.
                for (int i2 = k.size()-1; i2 >= 0; i2--)
                {
                    ShotRow shot = k.get(i2);

                    if (findStationIdInSection(shot.from,shot.section) == -1 &&
                        findStationIdInSection(shot.to,shot.section) == -1)
                    {
                        // In the backward walk, a section with nothing known starts at the to end
                        // of its last shot.
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to,
                                    0,
                                    0,
                                    0,
                                    0,
                                    -1,
                                    -1,
                                    TypeShot.START.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);
                    }

                    if (findStationIdInSection(shot.from,shot.section) != -1 &&
                        findStationIdInSection(shot.to,shot.section) != -1)
                    {
                        addStation( shot.section,
                                    shot.explorer,
                                    shot.date,
                                    shot.to + "*",
                                    shot.bearing,
                                    shot.length,
                                    -1,
                                    Utils.roundTo1Decimal(findByID(findStationIdInSection(shot.from,shot.section)).getDepth()-Math.sin(shot.inclination/360*2*Math.PI)*shot.length),
                                    findStationIdInSection(shot.from,shot.section),
                                    -1,
                                    TypeShot.REAL.name(),
                                    Color.valueOf(shot.colour),
                                    0,
                                    0,
                                    shot.up,
                                    shot.down,
                                    shot.left,
                                    shot.right,
                                    shot.comment,
                                    ProfileType.VERTICAL.name(),
                                    false);
                    }
                    else
                    {
                        if (findStationIdInSection(shot.from,shot.section) != -1)
                        {
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.to,
                                        shot.bearing,
                                        shot.length,
                                        -1,
                                        Utils.roundTo1Decimal(findByID(findStationIdInSection(shot.from,shot.section)).getDepth()-Math.sin(shot.inclination/360*2*Math.PI)*shot.length),
                                        findStationIdInSection(shot.from,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);

                        }                                
                        else
                        {
                            addStation( shot.section,
                                        shot.explorer,
                                        shot.date,
                                        shot.from,
                                        ((shot.bearing+180)%360),
                                        shot.length,
                                        -1,
                                        Utils.roundTo1Decimal(findByID(findStationIdInSection(shot.to,shot.section)).getDepth()-Math.sin(-shot.inclination/360*2*Math.PI)*shot.length),
                                        findStationIdInSection(shot.to,shot.section),
                                        -1,
                                        TypeShot.REAL.name(),
                                        Color.valueOf(shot.colour),
                                        0,
                                        0,
                                        shot.up,
                                        shot.down,
                                        shot.left,
                                        shot.right,
                                        shot.comment,
                                        ProfileType.VERTICAL.name(),
                                        false);
                        }

                    }
                }
           }
        });
                                        
        // DAT depths are relative to the START of their section: a START that stands for a station
        // surveyed in another section takes that station's depth, and its section with it. With one
        // pass for each START, a depth reaches every section of a chain, whatever their order.
        List<SurveyData> starts = this.Data.stream().filter(s -> s.getType().equals(TypeShot.START.name())).collect(Collectors.toList());
        // For each START, the first other station with the same name that has a parent supplies
        // the target depth, and shiftDepth moves the START and everything below it by the
        // difference. A START at 0 that matches a station at 12 has 12 added to its own depth and
        // to each station below it. Once the depths match, the filter skips that START in later
        // passes.
        for (int pass = 0; pass < starts.size(); pass++)
            starts.forEach(start ->
                this.Data.stream().filter(s -> s.getID() != start.getID() && s.getName().equals(start.getName()) && s.getFromID() != -1).findFirst()
                        .filter(station -> station.getDepth() != start.getDepth())
                        .ifPresent(station -> shiftDepth(start, station.getDepth() - start.getDepth())));

        // Folding runs after the depth pass, because that pass needs each START still in Data to
        // carry its tree.
        removeDuplicateStarts();
     }
    
    /**
     * Adds depth to startPoint and to every station reached from it through fromID links, walking
     * breadth first and rounding each result to two decimals. The list of seen IDs keeps any
     * station from being shifted twice when it is reached again.
     */
    private void shiftDepth(SurveyData startPoint, double depth)
    {
        List<SurveyData>listePoint    = new ArrayList<>();
        List<Integer>booleans          = new ArrayList<>();
              
        listePoint.add(startPoint);
        
        while (listePoint.size() > 0)
        {
            SurveyData point = listePoint.get(0);
            listePoint.remove(point);
            
            if (!booleans.contains(point.getID()))
            {
                point.setDepth(Utils.roundTo2Decimal(point.getDepth() + depth));
                            
                booleans.add(point.getID());
                // Children are found by scanning all of Data for a fromID equal to this station's
                // ID.
                listePoint.addAll(this.Data.stream().filter(s -> s.getFromID() == point.getID()).collect(Collectors.toList()));
            }
        }
    }
    
    /**
     * Folds each START onto a station of the same name that has a parent (fromID not -1), in any
     * section: the first such station takes over the START's children, and the START is removed. A
     * START with no such match stays. IDs are not renumbered, so removed IDs leave gaps. If
     * station A5 of Section1 has ID 12, the children of a Section2 START named A5 get fromID 12.
     */
    private void removeDuplicateStarts()
    {                
        
        List<SurveyData>liste = this.Data.stream().filter(s -> s.getType().equals(TypeShot.START.name())).collect(Collectors.toList());        
        List<SurveyData>liste2 = new ArrayList<>();
        
        liste.forEach(pa -> 
        {
         List<SurveyData>liste3 = this.Data.stream().filter(s -> s.getFromID() == pa.getID()).collect(Collectors.toList());
         List<SurveyData>liste4 = this.Data.stream().filter( sm -> (sm.getID() != pa.getID() &&
                                                                    sm.getName().equals(pa.getName()) &&
                                                                    sm.getFromID() != -1)).collect(Collectors.toList());
         
         if (!liste4.isEmpty())
         {             
             // peek does the update and the empty forEach only drives the stream, so every child
             // is repointed to the first match.
             liste3.stream().peek(e -> e.setFromID(liste4.get(0).getID())).forEach(e -> {});                          
             
             liste2.add(pa);
         }
         });
        
        // Removal waits until every START has been examined, because the loop above streams over
        // Data.
        this.Data.removeAll(liste2);
         
    }
    
    /**
     * Reads a second survey from the stream, which for a ZipInputStream yields the entry it is
     * positioned on, and merges it in through the inherited merge. renumberIds then makes each ID
     * match its list position. setClosureTypes runs last, so closure types are set on the final
     * list.
     */
    public void mergeTMLFile(ZipInputStream url) throws JAXBException
    {                 
        CaveSurvey SiteToMerge = readCaveSurvey(url);
        merge(SiteToMerge);
        renumberIds();
        setClosureTypes();
    } 

    /**
     * Makes each station's ID its index in Data and rewrites fromID and closureToID to match. The
     * old-to-new map must be built before any ID changes, because the last loop looks up old
     * values. IDs 0, 5 and 7 become 0, 1 and 2, and a fromID of 7 becomes 2. If two stations
     * shared an old ID, the map ends with the index of the later one.
     */
    private void renumberIds()
    {
       HashMap<Integer, Integer> stationEquivalence = new HashMap<>();   
       
        this.Data.forEach(p -> {
            
                stationEquivalence.put(p.getID(), this.Data.indexOf(p));                        
        });
                               
        this.Data.forEach(p ->  p.setID(this.Data.indexOf(p)));
      
        this.Data.forEach(p -> {
        
            if (p.getFromID() != -1)
                p.setFromID(stationEquivalence.get(p.getFromID()));
            if (p.getClosureToID() != -1)
                p.setClosureToID(stationEquivalence.get(p.getClosureToID()));
        });
    
    }
      
    /**
     * Gives the CLOSURE type to every station that has a closureToID; the types of other stations
     * are left as they are.
     */
    private void setClosureTypes()
    {
        this.Data.forEach(p ->
        {   
            if (p.getClosureToID() != -1)
                p.setType(TypeShot.CLOSURE.name());
        });
    }
   
    /**
     * Unmarshals without touching this cave, so merge can combine the result with the current
     * Data; a new JAXB context is created on each call.
     */
    private CaveSurvey readCaveSurvey(InputStream filename) throws JAXBException 
    {

        JAXBContext jaxbContext           = JAXBContext.newInstance(CaveSurvey.class);

	Unmarshaller jaxbUnmarshaller     = jaxbContext.createUnmarshaller();	
	CaveSurvey survey = (CaveSurvey) jaxbUnmarshaller.unmarshal(filename);
                                        
        return survey;
    } 
    
    /**
     * Writes a one-line MAK file that names the DAT file and lists each START with its unit flag
     * and coordinates, then writes the DAT file at the same path plus ".DAT". For a file cave.mak
     * in meters with a START A1, the line reads "#cave.mak.DAT,A1[M,lon,lat,0];", with the START's
     * longitude and latitude in place of lon and lat. A START without a name is written by its ID,
     * and a unit other than meters is flagged F.
     */
    public void exportMAKFile(File filename, BitSet merge) throws IOException
    {
              try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
                  
                  StringBuilder lineText      = new StringBuilder();
                  
                  List<SurveyData> starts    = this.Data.stream().filter(point -> (point.getType().equals(TypeShot.START.name()))).collect(Collectors.toList());
                  
                  for (SurveyData start:starts)
                  {                      
                      lineText.append(",").append(start.getName().isEmpty()?String.valueOf(start.getID())  :start.getName())
                              .append("[").append(this.Unit.contains(Constant.METERUNIT.getSymbol())?"M,":"F,")
                              .append(start.getLongitude())
                              .append(",").append(start.getLatitude()).append(",0]");
                  }
                  // The semicolon closes the list of STARTs on the line.
                  lineText.append(";");
                         
                  bw.write ("#" + filename.getName()+".DAT" + lineText);
            }
              
            // The MAK writer is already closed when this runs; the DAT path is the absolute form
            // of the same name the MAK line points to.
            exportDATFile(filename.getAbsolutePath()+".DAT", merge); 
    }
        
    /**
     * Writes one DAT block per section, in the layout loadDATFile reads back: cave name, SURVEY
     * NAME, SURVEY DATE, team, a fixed declination line, the column header, the shot rows and a
     * form-feed line. The section holding the first START goes first. STARTs produce no row; a
     * closure station produces a row with zero measurements that names the closure target.
     */
    private void exportDATFile(String filename, BitSet merge) throws IOException
    {
	  
       try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) 
        {
             StringBuilder lineText = new StringBuilder();      
             List<String> sections  = this.Data.stream().map(SurveyData::getSection).distinct().collect(Collectors.toList());
             List <String> ordre    = new ArrayList<>();
             
             // getFirstStartId comes from the inherited model; its section is placed first, and
             // the remaining sections follow in the order they first appear in Data.
             String firstSection = findByID(getFirstStartId()).getSection();
             
             ordre.add(firstSection);
             
             sections.stream().filter(s -> !s.equals(firstSection)).forEach(ordre::add);               
            
             for (String section : ordre) 
             {               
                // The block date is the date of the section's last station in Data order, read
                // with LocalDate.parse, so stored dates must be in ISO form such as yyyy-MM-dd;
                // any other form throws DateTimeParseException.
                List<String>dates   = this.Data.stream().filter(p ->  p.getSection().equals(section)).map(SurveyData::getDate).collect(Collectors.toList());                                
                LocalDate date      = LocalDate.parse(dates.get(dates.size()-1));
                 
                // Each block restates the cave name, which loadDATFile reads back into CaveName.
                bw.write(CaveName);
                bw.newLine();

                lineText = new StringBuilder();                                            
                lineText.append("SURVEY NAME: ").append(section);                
                bw.write(lineText.toString());
                bw.newLine();

                lineText = new StringBuilder();                            
                // Month, day and year are written in this order to match tokens 2, 3 and 4, which
                // loadDATFile parses.
                lineText.append("SURVEY DATE: ").append(date.getMonthValue()).append(" ").append(date.getDayOfMonth()).append(" ").append(date.getYear()).append("  COMMENT:Exported from Ariane v3");
                bw.write(lineText.toString());
                bw.newLine();
                
                List<String>explorerList = this.Data.stream().filter(p ->  p.getSection().equals(section)).map(SurveyData::getExplorer).collect(Collectors.toList());
                                                 
                // Only the first station's explorer is written as the section's team.
                String explorers    = explorerList.get(0);
                lineText            = new StringBuilder();                            
                lineText.append("SURVEY TEAM: ");                
                bw.write(lineText.toString());
                bw.newLine();
                
                bw.write(explorers);
                bw.newLine();

                lineText = new StringBuilder();                            
                // Declination and corrections are written as zero; the format code is fixed text.
                lineText.append("DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00");                
                bw.write(lineText.toString());
                bw.newLine();

                lineText = new StringBuilder();                            
                lineText.append(""); 
                bw.write(lineText.toString());
                bw.newLine();

                lineText = new StringBuilder();                            
                // The rows below follow this column order, with left, up, down and right after the
                // inclination.
                lineText.append("    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS"); 
                bw.write(lineText.toString());
                bw.newLine();

                lineText = new StringBuilder();                            
                lineText.append(""); 
                bw.write(lineText.toString());
                bw.newLine();

                 List<SurveyData> pointList = this.Data.stream().filter(p ->  p.getSection().equals(section)).collect(Collectors.toList());
                                                         
                 for (SurveyData point : pointList)
                 {
                     // STARTs have fromID -1, so they produce no row.
                     if (point.getFromID() != -1)
                     {
                         if (point.getClosureToID() == -1) { 
                                 lineText = new StringBuilder();
                                 // In this column and the next, a station without a name is
                                 // written by its numeric ID; values go through Utils.padLeft with
                                 // width 8.
                                 lineText.append((findByID(point.getFromID()).getName().isEmpty()?Utils.padLeft(8," ",point.getFromID()):Utils.padLeft(8," ",findByID(point.getFromID()).getName()))).append(" ");
                                 lineText.append((point.getName().isEmpty()?Utils.padLeft(8," ",point.getID()):Utils.padLeft(8," ",point.getName()))).append(" ");
                                 lineText.append(Utils.padLeft(8," ",point.getLength())).append(" ");
                                 lineText.append(Utils.padLeft(8," ",point.getAzimut())).append(" ");
                                 // The inclination is rebuilt from depths as the inverse of
                                 // loadDATFile's depth formula: −asin((depth − fromDepth)/length)
                                 // in degrees, rounded to three decimals. A depth of 15 under a
                                 // from station at 10 with a length of 10 gives −asin(0.5) = −30.
                                 // When the ratio leaves [−1, 1], as with a zero length, asin
                                 // gives NaN and 0 is written.
                                 lineText.append(Utils.padLeft(8," ",Utils.roundTo3Decimal(Double.isNaN(-Math.asin((point.getDepth()-findByID(point.getFromID()).getDepth())/point.getLength()))?0:(-Math.asin((point.getDepth()-findByID(point.getFromID()).getDepth())/point.getLength())*360/(2 * Math.PI))))).append(" ");
                                 lineText.append(Utils.padLeft(8," ",point.getLeft())).append(" ");
                                 lineText.append(Utils.padLeft(8," ",point.getUp())).append(" ");
                                 lineText.append(Utils.padLeft(8," ",point.getDown())).append(" ");
                                 lineText.append(Utils.padLeft(8," ",point.getRight())).append((point.getComment().isEmpty()?"":" "+point.getComment().trim()));                
                                 bw.write(lineText.toString());
                        
                                 bw.newLine();} else {
                                lineText = new StringBuilder();
                                lineText.append((findByID(point.getFromID()).getName().isEmpty()?Utils.padLeft(8," ",point.getFromID()):Utils.padLeft(8," ",findByID(point.getFromID()).getName()))).append(" ");
                                // The TO column names the closure target, by name or by ID, and
                                // every measurement is written as 0.
                                lineText.append(Utils.padLeft(8," ",findByID(point.getClosureToID()).getName().isEmpty()?point.getClosureToID():findByID(point.getClosureToID()).getName())).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append(" ");
                                lineText.append(Utils.padLeft(8," ",0)).append((point.getComment().isEmpty()?"":" "+point.getComment().trim()));                
                                bw.write(lineText.toString());
                        
                                bw.newLine();}
                     }
                 }
                 // The form-feed line ends the block; loadDATFile stops reading rows when it
                 // reaches it.
                 bw.write('\f');
                 bw.newLine();
             }
             // end-of-file marker
             bw.write((char) 26);
       }       
       
    }
  
    /**
     * Turns a local offset from station ID into latitude, longitude and altitude. The y offset
     * becomes degrees as y divided by the unit's constant, times 360, and is added to the
     * station's latitude. The x offset is converted the same way and then divided by the cosine of
     * the new latitude, so the same x gives more degrees of longitude at higher latitudes. Feet
     * are turned into meters for the altitude by dividing by 3.28084; other units pass z through
     * unchanged.
     */
    private Location toLocation(int ID, double x, double y, double z)
    {
        double metersPerDegreemetersPerDegreeLatitude;
        
       // Only the feet check matters: any unit string without the feet symbol uses the second
       // constant.
       if (this.Unit.contains(Constant.FEETUNIT.getSymbol())) {
         metersPerDegreemetersPerDegreeLatitude = 131479920.766667;
       }
       else {
            metersPerDegreemetersPerDegreeLatitude = 40075160;
       } 
        
       double x0 = findByID(ID).getLatitude();
       double y0 = findByID(ID).getLongitude();
       
       double x1 = x0 + (y / metersPerDegreemetersPerDegreeLatitude)*360;
       // The cosine takes the new latitude, turned into radians by /360·2π.
       double y1 = y0 + ((x / metersPerDegreemetersPerDegreeLatitude)*360)/ Math.cos((x0 + (y / metersPerDegreemetersPerDegreeLatitude)*360)/360*2*Math.PI);                
       double z1 = this.Unit.contains(Constant.FEETUNIT.getSymbol())?z/3.28084:z;
       
       return  new Location()
                        .withLatitude(x1)
                        .withLongitude(y1)
                        .withAltitude(z1);
    }
    
    /**
     * Hands both points to Utils.distancelocations as the tools Location type and passes the
     * cave's unit string along.
     */
    private double distance(Location inLatLng, Location outLatLng, String unit) 
    {
            com.garribex.ariane.tools.Location c1 = new com.garribex.ariane.tools.Location(inLatLng.getLatitude(), inLatLng.getLongitude(), inLatLng.getAltitude());
            com.garribex.ariane.tools.Location c2 = new com.garribex.ariane.tools.Location(outLatLng.getLatitude(), outLatLng.getLongitude(), outLatLng.getAltitude());

            return Utils.distancelocations(c1, c2, unit);
	}
    
    /**
     * Adds a style with the given id to the document, and placemarks refer to it by that id; the
     * color is encoded with opacity 100 by Utils.encodeKMLColorWithOpacity.
     */
    private void addLineStyle(Color color, double thickness, Document document, String id)
    {
        final Style polygonStyle = document.createAndAddStyle();
        LineStyle polyLineStyle = new LineStyle();

        polyLineStyle.setColor(Utils.encodeKMLColorWithOpacity(color, 100.0));
        polyLineStyle.setWidth(thickness);
        polygonStyle.setId(id);
        polygonStyle.setLineStyle(polyLineStyle);
    }
    
    /**
     * Writes the selected lines as KML line strings, grouped by section and then by color within a
     * section. A segment whose start lies within 0.1 of the previous end, as
     * Utils.distancelocations measures it, extends the current line string; a larger gap opens a
     * new placemark named after the section. Styles are either one shared LineColor style or one
     * style per section.
     */
    public void exportKMLFile(FileOutputStream filename, BitSet merge, double thickness, double size, boolean sameColor, Color color) throws FileNotFoundException
    {        
        final Kml kml = new Kml();        
        // Only lines whose ID bit is set in merge are kept, in linesToDraw order.
        List<LineColored> ListLine = fastData.linesToDraw.data.stream().filter(p -> merge.get(p.ID)).collect(Collectors.toList());

        Document document = kml.createAndSetDocument();

        if (sameColor)
            addLineStyle(color, thickness, document, "LineColor");

        List<String> listSection = new ArrayList<>();

        // Each section is listed once, in the order it first appears.
        ListLine.stream().filter(p -> !listSection.contains(p.section)).forEach(e -> listSection.add(e.section));

        listSection.forEach(section -> 
        { 
         // The section's style takes the first color found in it, and every placemark of the
         // section points to that style.
         List<Color> Colors = ListLine.stream().filter(p -> p.section.equals(section)).map(p -> p.color).distinct().collect(Collectors.toList());            

         if (!sameColor)
             addLineStyle(Colors.get(0), thickness, document, "Line"+section);

         Colors.stream().map(color1 -> 
                {
                    List<LineColored>Line = new ArrayList<>();
                    
                    ListLine.stream().filter(p -> (p.section.equals(section) && p.color.equals(color1))).forEach(Line::add);
                    
                    return Line;
                }
         ).forEach(Line->  
         {    
             Location lastEnd     = new Location()
                 .withAltitude(0)
                 .withLatitude(0)
                 .withLongitude(0);

             Placemark placemark = document.createAndAddPlacemark();

             if (sameColor)                    
                 placemark.setStyleUrl("LineColor");
             else
                 placemark.setStyleUrl("Line" + section);

             List<Location> ListLine2 = new ArrayList<>();
                                       
             for (LineColored row : Line)
             {                                                                                                                        
                 // Both ends of a line are placed relative to its IDStart station, and the
                 // altitude is the negated depth, so greater depths give lower altitudes.
                 Location x1y1   = toLocation(row.IDStart, row.start.getX(), -row.start.getY(), -row.depthStart);

                 // a gap from the previous segment starts a new placemark
                 if (distance(lastEnd, x1y1, this.Unit)>.1)
                 {
                     // Closes the current run: the coordinates gathered so far go into the current
                     // placemark, and a new placemark opens holding this segment's two ends.
                     LineString linestring = new LineString();
                     linestring.getCoordinates().clear();
                     for (Location point : ListLine2) 
                         linestring.addToCoordinates(point.getLongitude(), point.getLatitude(), point.getAltitude());                     
                 
                     placemark.setGeometry(linestring);
                     placemark = document.createAndAddPlacemark().withName(row.section);

                     if (sameColor)
                         placemark.setStyleUrl("#LineColor");
                     else
                        placemark.setStyleUrl("#Line"+section);                         

                    Location x2y2   = toLocation(row.IDStart, row.end.getX(), -row.end.getY(), -row.depthEnd);

                    ListLine2 = new ArrayList<>();

                    ListLine2.add(x1y1);  
                    ListLine2.add(x2y2);

                    lastEnd = x2y2;
                 }
                 else
                 {
                     // When the start lies within 0.1 of the previous end, only this segment's end
                     // is added, since its start repeats the last point.
                     lastEnd   = toLocation(row.IDStart, row.end.getX(), -row.end.getY(), -row.depthEnd);                         
                     ListLine2.add(lastEnd);
                 }                         
             }

             // The last run is written after the loop, because inside the loop only a gap closes a
             // run.
             LineString linestring = new LineString();
             linestring.getCoordinates().clear();

             for (Location point : ListLine2) 
                 linestring.addToCoordinates(point.getLongitude(), point.getLatitude(), point.getAltitude());

             placemark.setGeometry(linestring);
        });
        }
        );
        kml.marshal(filename);
    }
    
    /**
     * Builds an 800 by 800 SVG document with three groups added in order (lines, stations, then
     * starts), so later groups paint over earlier ones, and writes it to outStream with an
     * identity Transformer. Coordinates are shifted by the box's minimum x and y. Any failure,
     * checked or not, is rethrown unchanged through sneakyThrow.
     */
    public void exportSVGFile(OutputStream outStream, BitSet merge, double thickness, double size, boolean sameColor, Color stationColor, Color startStationColor, BoundingBox box)
    {
        try {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document doc = dBuilder.newDocument();

            Element svgElement = doc.createElement("svg");                                            
            svgElement.setAttribute("width", "800");  
            svgElement.setAttribute("height", "800");  
            // The view box starts 10% of the width before the origin on both axes and spans 110%
            // of the width and of the height; a 200 by 100 box gives "-20.0 -20.0 220.0 110.0".
            svgElement.setAttribute("viewBox",(-box.getWidth()*.1) + " " +(-box.getWidth()*.1) + " " + (box.getWidth()*1.1) + " " + (box.getHeight()*1.1));
            svgElement.setAttribute("version", "1.1" );            
            // The xmlns attribute marks the root element as SVG in the written file.
            svgElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/svg");

            svgElement.setAttribute("id", this.CaveName);
            
            doc.appendChild(svgElement);

            addLines(merge, thickness, sameColor, stationColor, doc, svgElement, box.getMinX(), box.getMinY());
            addStations(merge, size, sameColor, stationColor, doc, svgElement, box.getMinX(), box.getMinY());
            addStarts (merge, size, sameColor, stationColor, startStationColor, doc, svgElement, box.getMinX(), box.getMinY());
                      
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.transform(new DOMSource(doc), new StreamResult(outStream));
            
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Draws one path per distinct station color in Data; each path holds the selected lines of
     * that color in ID order. The coordinates of a line are offset by where its start station sits
     * relative to the first START, then shifted by minX and minY. A move command opens a new
     * subpath only when a segment begins more than 0.5 from the last end; otherwise the path
     * continues with a line command.
     */
    private void addLines(BitSet merge, double thickness, boolean sameColor, Color stationColor, org.w3c.dom.Document doc, Element svgElement, double minX, double minY)
    {        
        Element lineContainer = doc.createElement("g");

        svgElement.appendChild(lineContainer);
        lineContainer.setAttribute("id", "Lines");        
        svgElement.appendChild(lineContainer);
        
        Data.stream().map(p -> Color.valueOf(p.getColor())).distinct().forEach(       
        s -> 
        {
            Element polyline = doc.createElement("path");
            lineContainer.appendChild(polyline);

            polyline.setAttribute("fill", "none");
            // With sameColor, every path gets stationColor's stroke, while the opacity below still
            // comes from the path's own color. Components are scaled by 255 and truncated, so 0.5
            // gives 127.
            if (sameColor)
                polyline.setAttribute("stroke", "rgb("+(int)(255*stationColor.getRed())+","+(int)(255*stationColor.getGreen())+","+(int)(255*stationColor.getBlue())+")");
            else
                polyline.setAttribute("stroke", "rgb("+(int)(255*s.getRed())+","+(int)(255*s.getGreen())+","+(int)(255*s.getBlue())+")");
            polyline.setAttribute("stroke-opacity", String.valueOf(s.getOpacity()));
            polyline.setAttribute("stroke-width", String.valueOf(thickness));
            polyline.setAttribute("stroke-linejoin", "round");

            List <LineColored> listLineColored = fastData.linesToDraw.data.stream().filter(d -> (d.color.equals(s) 
                                                                                  && merge.get(d.ID))).sorted(Comparator.comparing(LineColored::getID)).collect(Collectors.toList());
                        
            // The path is named after the section of its lowest-ID line; with no selected lines,
            // it stays unnamed and its d attribute is empty.
            if (!listLineColored.isEmpty())
                polyline.setAttribute("id", listLineColored.get(0).section);
            
            // Starting at the most negative point makes the first segment always open with a move
            // command.
            Point2D last_end = new Point2D(-Double.MAX_VALUE,-Double.MAX_VALUE);
            StringBuilder stringBld = new StringBuilder();

        for (LineColored element : listLineColored) 
        {
            // The map-pane offset from firstStartLocation to the line's start station is added to
            // both ends of the segment.
            Point2D point = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[element.IDStart]);

            // Two segments that share an end give "M x0,y0 L x1,y1 L x2,y2"; a gap of more than
            // 0.5 inserts another M.
            if (((last_end.subtract(new Point2D(element.start.getX()+point.getX(), element.start.getY()+point.getY()))).magnitude() > 0.5))
                stringBld.append("M ").append(element.start.getX()+point.getX()-minX).append(",").append(element.start.getY()+point.getY()-minY).append(" ");
            last_end = new Point2D(element.end.getX()+point.getX(), element.end.getY()+point.getY());
            stringBld.append("L ").append(last_end.getX()-minX).append(",").append(last_end.getY()-minY).append(" ");
        }

        polyline.setAttribute("d", stringBld.toString());
        });
    }
    
    /**
     * Draws a circle of radius size for every selected non-START station, placed like the lines:
     * the station position plus its start's map offset, minus the box minimum. The circle's id is
     * the station ID, and its fill is stationColor or the station's own color.
     */
    private void addStations(BitSet merge, double size, boolean sameColor, Color stationColor, org.w3c.dom.Document doc, Element svgElement, double minX, double minY)
    {        
        Element stationContainer = doc.createElement("g");

        svgElement.appendChild(stationContainer);
        stationContainer.setAttribute("id", "Stations");        
        svgElement.appendChild(stationContainer);
        
        for (Station station : getListStation())
        {
             // The START check reads the type of the station's SurveyData through findByID; STARTs
             // are drawn by addStarts instead.
             if (!findByID(station.IDStation).getType().equals(TypeShot.START.name()) && merge.get(station.IDStation))
             { 
                 Point2D point = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[station.IDStart]);
                 
                 Element circle = doc.createElement("circle");                                                  
                 stationContainer.appendChild(circle);

                 circle.setAttribute("cx", String.valueOf(station.position.getX()+point.getX()-minX));
                 circle.setAttribute("cy", String.valueOf(station.position.getY()+point.getY()-minY));
                 circle.setAttribute("r", String.valueOf(size));                                      
                 circle.setAttribute("id", String.valueOf(station.IDStation));   
                 
                 if (sameColor)
                    circle.setAttribute("style", "fill:rgb("+(int)(255*stationColor.getRed())+","+(int)(255*stationColor.getGreen())+","+(int)(255*stationColor.getBlue())+");"+ " stroke-width:"+0);                    
                 else                                            
                    circle.setAttribute("style", "fill:rgb("+(int)(255*station.color.getRed())+","+(int)(255*station.color.getGreen())+","+(int)(255*station.color.getBlue())+");"+ " stroke-width:"+0);                                     
                 }
        }
    }
    
    /**
     * Draws each selected START as three ellipses on one center: a flat one of 1.5·size by
     * 0.3·size, an upright one of 0.3·size by 1.5·size, and a circle of radius 0.75·size, which
     * together form a cross over a disc. All three take the station ID as id. The fill is
     * stationColor when sameColor is set and startStationColor otherwise.
     */
    private void addStarts(BitSet merge, double size, boolean sameColor, Color stationColor, Color startStationColor, org.w3c.dom.Document doc, Element svgElement, double minX, double minY)
    {        
        Element starttationContainer = doc.createElement("g");

        svgElement.appendChild(starttationContainer);
        starttationContainer.setAttribute("id", "Starts");        
        svgElement.appendChild(starttationContainer);
        
        for (Station station : getListStation())
        {
             if (findByID(station.IDStation).getType().equals(TypeShot.START.name()) && merge.get(station.IDStation))
             {

                 Point2D point = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[station.IDStart]);
                 
                 Element ellipse1 = doc.createElement("ellipse");                                                  
                 starttationContainer.appendChild(ellipse1);

                 ellipse1.setAttribute("cx", String.valueOf(station.position.getX()+point.getX()-minX));
                 ellipse1.setAttribute("cy", String.valueOf(station.position.getY()+point.getY()-minY));                                       
                 ellipse1.setAttribute("rx", String.valueOf(size*1.5));
                 ellipse1.setAttribute("ry", String.valueOf(size*.3));
                 ellipse1.setAttribute("id", String.valueOf(station.IDStation));   
                 
                 if (sameColor)
                    ellipse1.setAttribute("style", "fill:rgb("+(int)(255*stationColor.getRed())+","+(int)(255*stationColor.getGreen())+","+(int)(255*stationColor.getBlue())+");"+ " stroke-width:"+0);                    
                 else                                            
                    ellipse1.setAttribute("style", "fill:rgb("+(int)(255*startStationColor.getRed())+","+(int)(255*startStationColor.getGreen())+","+(int)(255*startStationColor.getBlue())+");"+ " stroke-width:"+0);    
                 
                 Element ellipse2 = doc.createElement("ellipse");                                                  
                 starttationContainer.appendChild(ellipse2);

                 ellipse2.setAttribute("cx", String.valueOf(station.position.getX()+point.getX()-minX));
                 ellipse2.setAttribute("cy", String.valueOf(station.position.getY()+point.getY()-minY));   
                 ellipse2.setAttribute("ry", String.valueOf(size*1.5));
                 ellipse2.setAttribute("rx", String.valueOf(size*.3));
                 ellipse2.setAttribute("id", String.valueOf(station.IDStation));   
                   
                 if (sameColor)
                    ellipse2.setAttribute("style", "fill:rgb("+(int)(255*stationColor.getRed())+","+(int)(255*stationColor.getGreen())+","+(int)(255*stationColor.getBlue())+");"+ " stroke-width:"+0);                    
                 else                                            
                    ellipse2.setAttribute("style", "fill:rgb("+(int)(255*startStationColor.getRed())+","+(int)(255*startStationColor.getGreen())+","+(int)(255*startStationColor.getBlue())+");"+ " stroke-width:"+0);  
                 
                 Element ellipse3 = doc.createElement("ellipse");                                                  
                 starttationContainer.appendChild(ellipse3);

                 ellipse3.setAttribute("cx", String.valueOf(station.position.getX()+point.getX()-minX));
                 ellipse3.setAttribute("cy", String.valueOf(station.position.getY()+point.getY()-minY));                                                      
                 ellipse3.setAttribute("rx", String.valueOf(size*.75));
                 ellipse3.setAttribute("ry", String.valueOf(size*.75));
                 ellipse3.setAttribute("id", String.valueOf(station.IDStation));   
                 
                 if (sameColor)
                    ellipse3.setAttribute("style", "fill:rgb("+(int)(255*stationColor.getRed())+","+(int)(255*stationColor.getGreen())+","+(int)(255*stationColor.getBlue())+");"+ " stroke-width:"+0);                    
                 else                                            
                    ellipse3.setAttribute("style", "fill:rgb("+(int)(255*startStationColor.getRed())+","+(int)(255*startStationColor.getGreen())+","+(int)(255*startStationColor.getBlue())+");"+ " stroke-width:"+0);                                     
                 }
        }
    }
    
    /**
     * Writes all stations in Data, one row each, below the cave name, the unit and a column header
     * row. Rows 0 and 3 are never created; the name is in row 1, the unit in row 2, the column
     * names in row 4, and the data starts at row 5. The stream is closed here, and write failures
     * are logged rather than thrown.
     */
    public void exportXLSFile(OutputStream filename, BitSet merge)
    {
        XSSFWorkbook workbook = new XSSFWorkbook(); 
        
        XSSFSheet sheet = workbook.createSheet("Employee Data");
        
        writeHeader(sheet);
        
        int rowCount = 4;         
        // The postfix increment puts the headers in row 4 and leaves rowCount at 5 for the first
        // data row.
        writeColumnHeaders(sheet, rowCount++);
        
        for (SurveyData site: Data) 
        {
            writeDataRow(site, sheet, rowCount++);
        }        
        try
        {
            workbook.write(filename);
            filename.close();
        }
        catch (Exception ex)
        {
             Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The column names are the names of SurveyData's property fields, plus five fixed names for
     * the ProfileShape field. writeDataRow walks the same fields with the same type checks, so
     * header cells and data cells line up.
     */
    private void writeColumnHeaders(XSSFSheet sheet, int rowCount) 
    {

        Row row = sheet.createRow(rowCount);
        int cellCount = 0;
        Class<?> cl = SurveyData.class;

        for (Field field : cl.getDeclaredFields()) 
        {
            // setAccessible lets private fields be read.
            field.setAccessible(true);

            if (field.getType().equals(SimpleStringProperty.class) ||
                field.getType().equals(SimpleIntegerProperty.class) ||
                field.getType().equals(SimpleDoubleProperty.class))
                row.createCell(cellCount++).setCellValue(field.getName());

            if (field.getType().equals(ProfileShape.class))
            {
                row.createCell(cellCount++).setCellValue("HasProfileAzimut");
                row.createCell(cellCount++).setCellValue("ProfileAzimut");
                row.createCell(cellCount++).setCellValue("HasProfileTilt");
                row.createCell(cellCount++).setCellValue("ProfileTilt");
                row.createCell(cellCount++).setCellValue("Angle/Length;");
            }
            }
    }
    
       
    /**
     * Writes one station by reflection: each string, integer or double property field becomes a
     * cell holding its value. The ProfileShape field becomes five cells: the azimuth flag, the
     * azimuth, the tilt flag, the tilt, and the radius vectors as angle;length; pairs. Reflection
     * failures are rethrown unchecked.
     */
    private void writeDataRow(SurveyData site, XSSFSheet sheet, int rowCount) 
    {
        try {
            Row row = sheet.createRow(rowCount);
        int cellCount = 0;

        Class<?> cl = SurveyData.class;

        for (Field field : cl.getDeclaredFields()) 
        {
            field.setAccessible(true);           
            
            if (field.getType().equals(SimpleStringProperty.class))
                row.createCell(cellCount++).setCellValue(((SimpleStringProperty)field.get(site)).get());                              

            if (field.getType().equals(SimpleIntegerProperty.class))                
                row.createCell(cellCount++).setCellValue(((SimpleIntegerProperty)field.get(site)).get());                              

            if (field.getType().equals(SimpleDoubleProperty.class))
                row.createCell(cellCount++).setCellValue(((SimpleDoubleProperty)field.get(site)).get());                              
            

            if (field.getType().equals(ProfileShape.class)) 
            {
                ProfileShape profil = (ProfileShape)field.get(site);
                
                row.createCell(cellCount++).setCellValue(profil.isHasProfileAzimut());
                row.createCell(cellCount++).setCellValue(profil.getProfileAzimut());
                row.createCell(cellCount++).setCellValue(profil.isHasProfileTilt());
                row.createCell(cellCount++).setCellValue(profil.getProfileTilt());
                
                // Each vector adds "angle;length;", so the string ends with a semicolon, which the
                // split in loadXLSXFile drops.
                String str = profil.RadiusCollection.stream().
                        map(p -> p.getAngle()+";"+p.getLength()+";").
                        reduce("", (t, acc) -> t.concat(acc));
                
                row.createCell(cellCount++).setCellValue(str);                
            }
            
        }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Row 0 stays empty; row 1 takes the cave name, and row 2 takes "Unit: " followed by the unit.
     */
    private void writeHeader(XSSFSheet sheet)
    {       
        Row row         = sheet.createRow(1);
        int cellCount   = 0;            
        
        row.createCell(cellCount).setCellValue(this.CaveName);
        
        row             = sheet.createRow(2);
        row.createCell(0).setCellValue("Unit: "+this.Unit);
    }
    
    /**
     * Reads the layout that exportXLSFile writes (cave name, unit, column headers, then one
     * station per row) and appends the stations to Data without clearing it. The sheet iterator
     * returns only rows that exist, so the empty rows 0 and 3 are passed over: the first three
     * next calls land on the name, the unit and the header row. Any failure is rethrown unchecked.
     */
    public void loadXLSXFile(File filename)
    {
        try 
        {
            FileInputStream file = new FileInputStream(filename);
                                    
            // Both the stream and the workbook are closed when the block ends.
            try (file; XSSFWorkbook wb = new XSSFWorkbook(file)) {
                XSSFSheet sheet = wb.getSheetAt(0);
                Iterator<Row> rows = sheet.iterator();                        
                
                Row row = rows.next();                
                Cell cell = row.getCell(0);
                this.CaveName = cell.getStringCellValue();
                row = rows.next();                
                cell = row.getCell(0);
                // Any unit text containing the feet symbol becomes feet; everything else becomes
                // meters.
                this.Unit = cell.getStringCellValue().contains(Constant.FEETUNIT.getSymbol())?Constant.FEETUNIT.getSymbol():Constant.METERUNIT.getSymbol();
                row = rows.next();
                                                
                while (rows.hasNext()) {
                    row = rows.next();
                    Iterator<Cell> cells = row.cellIterator();
                    
                    // Each row is read as one station of 27 cells in the fixed order below, which
                    // must match the field order writeDataRow produced. A row with fewer cells
                    // ends in a NoSuchElementException from next, which the outer catch rethrows.
                    while (cells.hasNext()) {           
                        SurveyData siteToAdd = new SurveyData();
                        cell = cells.next();
                            
                        // Numeric cells are cast to int, so IDs are read back as whole numbers.
                        siteToAdd.setID((int)cell.getNumericCellValue());
                
                        cell = cells.next();                                                        
                        siteToAdd.setFromID((int)cell.getNumericCellValue());
                            
                        cell = cells.next();
                        siteToAdd.setClosureToID((int)cell.getNumericCellValue());                         
                            
                        cell = cells.next();                            
                        siteToAdd.setName(cell.getStringCellValue()); 
                
                        cell = cells.next();
                        siteToAdd.setSection(cell.getStringCellValue());

                        cell = cells.next();
                        siteToAdd.setType(cell.getStringCellValue());

                        cell = cells.next();
                        siteToAdd.setExplorer(cell.getStringCellValue());

                        cell = cells.next();
                        siteToAdd.setColor(cell.getStringCellValue());
                        
                        cell = cells.next();
                        siteToAdd.setProfiletype(cell.getStringCellValue());
                                    
                        cell = cells.next();                            
                        siteToAdd.setDate(cell.getStringCellValue());
                            
                        cell = cells.next();                            
                        siteToAdd.setLength(cell.getNumericCellValue()); 
                            
                        cell = cells.next();                            
                        siteToAdd.setAzimut(cell.getNumericCellValue());                            
                            
                        cell = cells.next();                            
                        siteToAdd.setInclination(cell.getNumericCellValue());
                            
                        cell = cells.next();                            
                        siteToAdd.setDepth(cell.getNumericCellValue());                            
                            
                        cell = cells.next();                            
                        siteToAdd.setDepthIn(cell.getNumericCellValue());
                            
                        cell = cells.next();                            
                        siteToAdd.setDown(cell.getNumericCellValue());                            
                            
                        cell = cells.next();                            
                        siteToAdd.setUp(cell.getNumericCellValue()); 
                            
                        cell = cells.next();                            
                        siteToAdd.setRight(cell.getNumericCellValue());
                            
                        cell = cells.next();                            
                        siteToAdd.setLeft(cell.getNumericCellValue());                            
                            
                        cell = cells.next();                            
                        siteToAdd.setLongitude(cell.getNumericCellValue()); 
                            
                        cell = cells.next();                            
                        siteToAdd.setLatitude(cell.getNumericCellValue());
                                                        
                        cell = cells.next();                            
                        siteToAdd.setComment(cell.getStringCellValue());

                        cell = cells.next();
                        // Flag cells are read as booleans, matching the boolean cells writeDataRow
                        // writes for them.
                        siteToAdd.Shape.setHasProfileAzimut(cell.getBooleanCellValue());

                        cell = cells.next();
                        siteToAdd.Shape.setProfileAzimut(cell.getNumericCellValue());

                        cell = cells.next();
                        siteToAdd.Shape.setHasProfileTilt(cell.getBooleanCellValue());

                        cell = cells.next();
                        siteToAdd.Shape.setProfileTilt(cell.getNumericCellValue());                                                                                                                                                            

                        cell = cells.next();
                        String [] str = cell.getStringCellValue().isEmpty() ? new String[0] : cell.getStringCellValue().split(";");
                        // The pairs replace the vectors the Down, Up, Right and Left setters made.
                        siteToAdd.Shape.RadiusCollection.clear();

                        // The cell holds angle;length pairs. split drops the trailing empty token,
                        // so "30;2;45;1.5;" gives four tokens and two vectors, read two at a time;
                        // an empty cell gives none.
                        for (int i=0; i<str.length; i++,i++)
                        {
                            // The tokens are read in pairs: str[i] is the angle and str[i+1] the
                            // length.
                            double angle = Double.parseDouble(str[i]);
                            double length = Double.parseDouble(str[i+1]);

                            siteToAdd.Shape.RadiusCollection.add(new RadiusVector(angle, length));
                        }                                                                                                                        
                        
                        // Stations keep the IDs stored in the sheet; nothing renumbers them here.
                        this.Data.add(siteToAdd);
                    }
                }
            } catch (IOException | NumberFormatException ex) {
                Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, null, ex);
                // The logged exception is replaced by a plain Exception, which the outer catch
                // rethrows unchecked, so callers get neither a message nor a cause.
                throw new Exception();            
            }           
        } catch (Throwable t) {    
            throw sneakyThrow(t);
        }
   }
    
    /**
     * Resets the lengths of each station whose shape reports default lengths. Stations are handled
     * in parallel, so no order of processing holds.
     */
    private void applyShapeUpdates()
    {
        this.Data.parallelStream()
                .filter(p -> p.Shape.hasDefaultLength())
                .forEach(p -> {p.Shape.resetLengths();});               
    }
    
    /**
     * Sets default lengths on the shape of every station, in parallel.
     */
    private void processAllShapes()
    {
        this.Data.parallelStream().forEach(p -> {p.Shape.setDefaultLengths();});               
    }
    
    /**
     * True when Data holds at least one station.
     */
    public boolean hasData()
    {       
        return !this.Data.isEmpty();                
    }
    
    /**
     * Gives default vectors to each station whose shape has none, in parallel; shapes that already
     * have vectors are left alone.
     */
    private void initMissingRadii()
    {
       this.Data.parallelStream().forEach(p -> 
        {
        if (p.Shape.RadiusCollection.size()==0)
                p.Shape.addDefaultVectors();
       });
       
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure makes the cast do nothing at runtime, so the original exception object is thrown
        // unchanged. T is inferred as RuntimeException at the call sites, and the declared return
        // value, which is never produced, lets callers write throw sneakyThrow(e) so the compiler
        // treats that path as ending.
        throw (T) thrown;
    }
}
