/*
 * Checks the survey formats CaveFile reads and writes: fixed-column DAT text, TRO text, TML XML
 * both plain and zipped through the import task, XLSX, MAK with the DAT written beside it, and the
 * KML and SVG exports by their text. Most tests load the DAT text and compare shots(), one line
 * per shot, between the cave and what reading back an export gives. SHOTS is written out as both
 * DAT and TRO text, and assertShotsTowardKnownStations checks that both readers place the same
 * stations after buildDisplayData. Each file goes to the test's JUnit temporary directory.
 */
package com.garribex.ariane.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaveFileTest {

    static final String DAT = "Test cave\nSURVEY NAME: S1\nSURVEY DATE: 5 17 2024  COMMENT:x\nSURVEY TEAM: \nAnna Bob\n"
            + "DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00\n\n"
            + "    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS\n\n"
            + "      A0       A1    10.00    90.00   -36.87     1.00     2.00     0.50     1.50\n"
            + "      A1       A2     5.00   180.00     0.00     1.00     1.00     1.00     1.00 side passage\n\f\n"
            + "Test cave\nSURVEY NAME: S2\nSURVEY DATE: 6 1 2024  COMMENT:x\nSURVEY TEAM: \nCarl\n"
            + "DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00\n\n"
            + "    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS\n\n"
            + "      A2       B1     4.00     0.00     0.00     0.50     0.50     0.50     0.50\n\f\n\u001a";

    // B1 is written toward A1; S2 and S3 are walked back from A2, S3 round a loop; S5 hands A1's depth on to S4
    static final String[][] SHOTS = {{"A0 A1 10 90 -30", "A1 A2 10 90 0", "B1 A1 4 270 30"}, {"C1 C2 4 0 0", "C2 D1 3 90 0", "C2 A2 6 180 30"},
            {"E2 E1 4 0 0", "E1 E2 4 180 0", "E2 A2 6 180 30"}, {"X Y 10 0 -30"}, {"A1 X 10 0 -30"}};

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    static CaveFile datCave(Path dir) throws Exception {
        File dat = dir.resolve("test.dat").toFile();
        Files.writeString(dat.toPath(), DAT);
        CaveFile cave = new CaveFile();
        cave.loadDATFile(dat);
        return cave;
    }

    static SurveyData byName(CaveFile cave, String name) {
        return cave.Data.stream().filter(d -> d.getName().equals(name)).findFirst().get();
    }

    /**
     * Entries with no FROM, such as the START, are left out. Each line reads FROM>TO, then
     * section, length, azimut, depth, left, right, up, down and comment, and is trimmed so an
     * empty comment leaves no trailing space.
     */
    static List<String> shots(CaveFile cave) {
        return cave.Data.stream().filter(d -> d.getFromID() != -1).map(d -> (cave.findByID(d.getFromID()).getName() + ">" + d.getName()
                + " " + d.getSection() + " " + d.getLength() + " " + d.getAzimut() + " " + d.getDepth() + " " + d.getLeft() + " "
                + d.getRight() + " " + d.getUp() + " " + d.getDown() + " " + d.getComment()).trim()).collect(Collectors.toList());
    }

    // The stations of SHOTS where buildDisplayData puts them; depthSign is -1 where depths count up
    static void assertShotsTowardKnownStations(CaveFile cave, int depthSign) {
        cave.buildDisplayData(false);
        // A0 to A1 is 10 m at -30 degrees, so A1 lies 10 cos 30 = sqrt(75) east and 5 m down. A2
        // lies 10 m further east at the same depth.
        double a2 = Math.sqrt(75) + 10;
        // C2 A2 is 6 m rising 30 degrees toward 180, so C2 lies 6 cos 30 = sqrt(27) north of A2 (y
        // grows southward) and 3 m below it, at depth 8.
        double c2 = -Math.sqrt(27);
        // B1 A1 is 4 m rising 30 degrees toward 270, so B1 lies 4 cos 30 = sqrt(12) east of A1 and
        // 2 m below it, at depth 7.
        CaveGeoTest.assertNear(new Point3D(Math.sqrt(75) + Math.sqrt(12), 0, 7 * depthSign), CaveGeoTest.position(cave, byName(cave, "B1").getID()));
        CaveGeoTest.assertNear(new Point3D(a2, c2, 8 * depthSign), CaveGeoTest.position(cave, byName(cave, "C2").getID()));
        CaveGeoTest.assertNear(new Point3D(a2 + 3, c2, 8 * depthSign), CaveGeoTest.position(cave, byName(cave, "D1").getID()));
        CaveGeoTest.assertNear(new Point3D(a2, c2 + 4, 8 * depthSign), CaveGeoTest.position(cave, byName(cave, "C1").getID()));
        // The last S3 shot puts E2 where C2 is, and E2 E1 at bearing 0 places E1* 4 m north of it.
        CaveGeoTest.assertNear(new Point3D(a2, c2 - 4, 8 * depthSign), CaveGeoTest.position(cave, byName(cave, "E1*").getID()));
    }

    /**
     * One string per entry lists each radius as angle;length in stored order, so a lost, added or
     * reordered radius changes the comparison.
     */
    static List<String> radii(CaveFile cave) {
        return cave.Data.stream().map(d -> d.Shape.RadiusCollection.stream().map(r -> r.getAngle() + ";" + r.getLength()).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    @Test
    void tmlImportThroughTaskThenSaveLoadAndMerge() throws Exception {
        CaveFile source = datCave(dir);
        source.Unit = Constant.METERUNIT.getSymbol();
        Annotation note = new Annotation();
        note.setMessage("squeeze");
        note.setType(TypeAnnotation.LINKEDTOONESTATION);
        note.setAttachStationA(1);
        source.getListAnnotation().add(note);
        ByteArrayOutputStream tml = new ByteArrayOutputStream();
        // Closing the zip stream finishes the archive, and this must happen before toByteArray
        // reads the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(tml)) {
            zip.putNextEntry(new ZipEntry("survey.xml"));
            source.saveTMLFile(zip);
        }

        CaveFile cave = new CaveFile();
        // The import task reads the zipped bytes from inStream. It runs on its own thread, and get
        // waits for it and rethrows any failure.
        cave.inStream = new ByteArrayInputStream(tml.toByteArray());
        cave.initTaskImportTMLFile();
        new Thread(cave.importTMLFileTask).start();
        cave.importTMLFileTask.get();
        assertEquals(shots(source), shots(cave));
        assertEquals("squeeze", cave.getListAnnotation().get(0).getMessage());

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        cave.saveTMLFile(xml);
        CaveFile reloaded = new CaveFile();
        reloaded.loadTMLFile(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals(shots(source), shots(reloaded));
        assertEquals(1, reloaded.getListAnnotation().size());

        // a station read with no Type or Profiletype still saves
        CaveFile untyped = new CaveFile();
        // Removes each Type and Profiletype element whose value is word characters; the \1
        // back-reference makes the closing tag match the opening one.
        untyped.loadTMLFile(new ByteArrayInputStream(xml.toString().replaceAll("<(Type|Profiletype)>\\w*</\\1>", "").getBytes()));
        untyped.saveTMLFile(new ByteArrayOutputStream());

        // getNextEntry positions the stream at the start of survey.xml before the merge reads it.
        ZipInputStream second = new ZipInputStream(new ByteArrayInputStream(tml.toByteArray()));
        second.getNextEntry();
        reloaded.Unit = Constant.FEETUNIT.getSymbol();
        reloaded.mergeTMLFile(second);
        // The merge appends the four entries again, and the IDs keep running, 4 to 7, after the
        // first four.
        assertEquals(8, reloaded.Data.size());
        for (int i = 0; i < 8; i++) {
            assertEquals(i, reloaded.Data.get(i).getID());
        }
        // B1's FROM link moves with the merge to the merged A2 at index 6. Its Down of 0.5 m
        // becomes 0.5 / 0.3048 = 1.64 ft, kept as 1.6.
        assertEquals(6, reloaded.Data.get(7).getFromID());
        assertEquals("A2", reloaded.Data.get(6).getName());
        // the merged metres are feet now, in the Down column the XLSX export writes too
        assertEquals(1.6, reloaded.Data.get(7).DownProperty().get());
    }

    @Test
    void troFileGivesSectionsNamesAndDepths() throws Exception {
        File tro = dir.resolve("test.tro").toFile();
        Files.writeString(tro.toPath(), "Version 5.02\nTrou Test,0.000,0.000,LT93,\nEntree A0\nCouleur 0,0,0\nClub Test\n"
                + "Param Deca Deg Clino Deg 0.0000 Dir,Dir,Dir Inv 0 0 0\n\n"
                + "A0 A1 10.00 90.00 6.00 1.00 2.00 3.00 0.50\nA1 A2 5.00 180.00 8.00 1.00 1.00 1.00 1.00\n\n"
                + "Param Deca Deg Clino Deg 0.0000 Dir,Dir,Dir Inv 0 0 0\n\nA2 B1 4.00 0.00 8.00 0.50 0.50 0.50 0.50\n[Configuration 5.02]\n");
        CaveFile cave = new CaveFile();
        cave.loadTROFile(tro);

        // Each Param line opens a new section, here Section1 and Section2. The fifth column is the
        // depth counted upward, so 6.00 is stored as -6.0.
        assertEquals(List.of("A0>A1 Section1 10.0 90.0 -6.0 1.0 2.0 3.0 0.5", "A1>A2 Section1 5.0 180.0 -8.0 1.0 1.0 1.0 1.0",
                "A2>B1 Section2 4.0 0.0 -8.0 0.5 0.5 0.5 0.5"), shots(cave));
        assertEquals(TypeShot.START.name(), byName(cave, "A0").getType());
        assertEquals(Color.valueOf(Constant.PREDEFINED_COLOR[2]).toString(), byName(cave, "B1").getColor());

        // the fifth TRO column is the new station's depth, counted up
        StringBuilder text = new StringBuilder("Version 5.02\nTrou Test,0.000,0.000,LT93,\nEntree A0\nCouleur 0,0,0\nClub Test\n");
        // Depths for the three shots of each of the first three SHOTS surveys; S4 and S5 are not
        // written to this file.
        String[] depths = {"5 5 7", "8 8 8", "8 8 8"};
        for (int section = 0; section < 3; section++) {
            text.append("Param Deca Deg Clino Deg 0.0000 Dir,Dir,Dir Inv 0 0 0\n\n");
            for (int shot = 0; shot < 3; shot++) {
                String[] line = SHOTS[section][shot].split(" ");
                // The fifth value replaces the SHOTS inclination with the new station's depth, and
                // four walls of 1 follow it.
                text.append(String.join(" ", line[0], line[1], line[2], line[3], depths[section].split(" ")[shot], "1 1 1 1\n"));
            }
            text.append("\n");
        }
        Files.writeString(tro.toPath(), text.append("[Configuration 5.02]\n"));
        CaveFile towardKnown = new CaveFile();
        towardKnown.loadTROFile(tro);
        // The sign is -1 because TRO depths, counted upward, are stored negated.
        assertShotsTowardKnownStations(towardKnown, -1);
    }

    @Test
    void datFileReadsBackFromItsMakExport() throws Exception {
        CaveFile cave = datCave(dir);
        // 10 m at -36.87 degrees gives A1 its depth of 6.0, and A2 stays at that depth.
        assertEquals(List.of("A0>A1 S1 10.0 90.0 6.0 1.0 1.5 2.0 0.5", "A1>A2 S1 5.0 180.0 6.0 1.0 1.0 1.0 1.0 side passage",
                "A2>B1 S2 4.0 0.0 6.0 0.5 0.5 0.5 0.5"), shots(cave));
        assertEquals(LocalDate.of(2024, 5, 17).toString(), byName(cave, "A1").getDate());
        assertEquals("Carl", byName(cave, "B1").getExplorer());

        BitSet all = new BitSet();
        all.set(0, 10);
        File mak = dir.resolve("out.mak").toFile();
        cave.exportMAKFile(mak, all);
        // The MAK file names the DAT written beside it, which is its own path plus .DAT, and names
        // A0.
        assertEquals("#out.mak.DAT,A0[F,0.0,0.0,0];", Files.readString(mak.toPath()));
        CaveFile back = new CaveFile();
        back.loadDATFile(new File(mak.getPath() + ".DAT"));
        assertEquals(shots(cave), shots(back));

        StringBuilder text = new StringBuilder();
        for (int section = 0; section < SHOTS.length; section++) {
            // The header of the first DAT survey, cut before its first shot line and renamed S1 to
            // S5 in turn. Each SHOTS line then follows with all four walls set to 1.
            text.append(DAT.substring(0, DAT.indexOf("      A0")).replace("S1", "S" + (section + 1)));
            for (String shot : SHOTS[section]) {
                text.append(" ").append(shot).append(" 1 1 1 1\n");
            }
            text.append("\f\n");
        }
        File dat = dir.resolve("shots.dat").toFile();
        Files.writeString(dat.toPath(), text.append("\u001a"));
        CaveFile towardKnown = new CaveFile();
        towardKnown.loadDATFile(dat);
        assertShotsTowardKnownStations(towardKnown, 1);
        // A1 is 5 m down; X is 10 m at -30 degrees from it, so 5 m deeper at 10, and Y is 5 m
        // deeper again at 15.
        assertEquals(List.of(10.0, 15.0), List.of(byName(towardKnown, "X").getDepth(), byName(towardKnown, "Y").getDepth()));
    }

    @Test
    void xlsxExportReadsBack() throws Exception {
        CaveFile cave = datCave(dir);
        // With A0 left without any radius, an empty shape is part of the round trip.
        byName(cave, "A0").Shape.RadiusCollection.clear();
        File xlsx = dir.resolve("out.xlsx").toFile();
        cave.exportXLSFile(new FileOutputStream(xlsx), new BitSet());
        CaveFile back = new CaveFile();
        back.loadXLSXFile(xlsx);
        assertEquals("Test cave", back.CaveName);
        assertEquals("m", back.Unit);
        assertEquals(shots(cave), shots(back));
        assertEquals(byName(cave, "B1").getFromID(), byName(back, "B1").getFromID());
        assertEquals(radii(cave), radii(back));
    }

    @Test
    void kmlPlacemarksCarryTheLineCoordinates() throws Exception {
        CaveFile cave = datCave(dir);
        cave.buildDisplayData(false);
        BitSet all = new BitSet();
        all.set(0, 10);
        File kml = dir.resolve("out.kml").toFile();
        cave.exportKMLFile(new FileOutputStream(kml), all, 2, 1, false, Color.RED);

        String text = Files.readString(kml.toPath());
        // DOTALL lets .*? cross line breaks, and the lazy match takes the first coordinates after
        // the S2 name.
        Matcher placemark = Pattern.compile("<ns2:name>S2</ns2:name>.*?<ns2:coordinates>(.*?)</ns2:coordinates>", Pattern.DOTALL).matcher(text);
        assertTrue(placemark.find());
        String[] points = placemark.group(1).split(" ");
        // A2 stands 8 m east and 5 m south of the entrance at depth 6, B1 4 m north of A2
        double degreesPerMeter = 360 / 40075160.0;
        String[] a2 = points[0].split(",");
        String[] b1 = points[1].split(",");
        // A2 lies 8 m east, at 360 / 40 075 160 = 8.98e-6 degrees per metre.
        assertEquals(8 * degreesPerMeter, Double.parseDouble(a2[0]), 1e-9);
        assertEquals(-5 * degreesPerMeter, Double.parseDouble(a2[1]), 1e-9);
        assertEquals(-6, Double.parseDouble(a2[2]), 1e-9);
        // A2 is 5 m south and B1 4 m north of it, so B1's latitude is 1 m south of the entrance.
        assertEquals(-1 * degreesPerMeter, Double.parseDouble(b1[1]), 1e-9);
    }

    @Test
    void svgHasAPathPerColourStationCirclesAndStartMarks() throws Exception {
        CaveFile cave = datCave(dir);
        cave.buildDisplayData(false);
        BitSet all = new BitSet();
        all.set(0, 10);
        File svg = dir.resolve("out.svg").toFile();
        cave.exportSVGFile(new FileOutputStream(svg), all, 2, 1, false, Color.BLUE, Color.RED, new BoundingBox(-20, -20, 40, 40));

        String text = Files.readString(svg.toPath());
        // With the box starting at -20, the entrance at (0,0) is drawn at 20,20. A1, 8 m east, is
        // at 28,20 and A2, 5 m south, at 28,25. The second path runs from A2 to B1, 4 m north.
        assertTrue(text.contains("d=\"M 20.0,20.0 L 20.0,20.0 L 28.0,20.0 L 28.0,25.0 \""), text);
        assertTrue(text.contains("d=\"M 28.0,25.0 L 28.0,21.0 \""), text);
        assertEquals(3, text.split("<circle").length - 1);
        assertEquals(3, text.split("<ellipse cx=\"20.0\" cy=\"20.0\"").length - 1);
    }
}
