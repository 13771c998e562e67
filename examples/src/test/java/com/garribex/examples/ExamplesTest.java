package com.garribex.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.cavelib.CaveFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class ExamplesTest {

    static final String SAMPLE = "../samples/sample.tml";

    @Test
    void csvExportGivesARowPerStationAtItsComputedPosition() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(Examples.exportCsv(SAMPLE, out));

        CaveFile cave = new CaveFile();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(SAMPLE))) {
            zip.getNextEntry();
            cave.loadTMLFile(zip);
        }
        cave.buildDisplayData(false);
        List<String> rows = cave.getListStation().stream()
                .map(s -> s.name + "," + s.position.getX() + "," + s.position.getY() + "," + s.position.getZ())
                .sorted().collect(Collectors.toList());
        List<String> lines = out.toString().lines().collect(Collectors.toList());
        assertTrue(rows.size() > 2);
        assertEquals("name,x,y,depth", lines.get(0));
        assertEquals(rows, lines.stream().skip(1).sorted().collect(Collectors.toList()));
    }
}
