/*
 * Static helpers used across the application. They cover plane geometry and a short-range distance
 * between locations, and colour encoding for web and KML strings. Other helpers run JavaFX fade
 * animations, round and pad numbers and strings, and check an email shape. The rest test whether a
 * host accepts TCP connections and export a PNG with its pixel size set in the image metadata.
 */
package com.garribex.ariane.tools;

import com.garribex.ariane.cavelib.Constant;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public final class Utils {

    /**
     * Shared converter instances, so callers need not build their own.
     */
    public static final StringConverter<Integer> integerStringConverter = new IntegerStringConverter();
    public static final StringConverter<Double> doubleStringConverter = new DoubleStringConverter();

    public static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only the start of input, so the whole stream comes back as one
        // token. An empty stream returns "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static double signedAngleBetween(Point2D a, Point2D b) {
        // atan2 of the cross and dot products gives the turn from a to b, which is negated and
        // converted to degrees. For example a=(1,0), b=(0,1) gives atan2(1,0)=π/2, so the result
        // is -90.
        return -(360 / (2 * Math.PI)) * Math.atan2(a.getX() * b.getY() - a.getY() * b.getX(), a.getX() * b.getX() + a.getY() * b.getY());
    }

    public static double distancelocations(Location loc1, Location loc2, String radius) {
        double circumference;
        double disLat;
        double disLong;
        // When radius carries the feet symbol, the circumference in feet is used instead of the one
        // in metres.
        if (radius.contains(Constant.FEETUNIT.getSymbol())) {
            circumference = 1.31479920766667E8;
        } else {
            circumference = 4.007516E7;
        }
        // A degree of difference is scaled by circumference/360. In metres, one degree of latitude
        // is 4.007516E7/360, about 111320.
        disLat = (loc1.latitude - loc2.latitude) * circumference / 360;
        // East-west spacing shrinks with the cosine of loc1's latitude, converted to radians; the
        // two offsets are then combined by Pythagoras on a flat plane.
        disLong = (loc1.longitude - loc2.longitude) * circumference / 360 * Math.cos(loc1.latitude / 360 * 2 * Math.PI);
        return Math.sqrt(Math.pow(disLat, 2) + Math.pow(disLong, 2));
    }

    public static String encodeWebColor(Color cl) {
        // Produces #rrggbbaa with each channel truncated, so pure opaque red gives #ff0000ff.
        return String.format("#%02x%02x%02x%02x", (int) (cl.getRed() * 255), (int) (cl.getGreen() * 255),
                (int) (cl.getBlue() * 255), (int) (cl.getOpacity() * 255));
    }

    public static String encodeWebColorWithOpacity(Color cl, double opacity) {
        // Opacity is a percentage from 0 to 100 and is rounded. For example 50 gives
        // round(127.5)=128, so the alpha is 80.
        return String.format("#%02x%02x%02x%02x", (int) (cl.getRed() * 255), (int) (cl.getGreen() * 255),
                (int) (cl.getBlue() * 255), (int) (Math.round((opacity / 100) * 255)));
    }

    public static String encodeKMLColorWithOpacity(Color cl, double opacity) {
        // KML order is alpha, blue, green, red with no leading '#'.
        return String.format("%02x%02x%02x%02x", (int) (Math.round((opacity / 100) * 255)), (int) (cl.getBlue() * 255),
                (int) (cl.getGreen() * 255), (int) (cl.getRed() * 255));
    }

    public static void resetCanvas(Canvas canvas) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public static String getFileExtension(File f) {
        String FileName = f.getName();
        String extension = "";

        // Text after the last dot is returned. The result is empty when there is no dot or the
        // only dot opens the name, so ".bashrc" gives "" and "a.tar.gz" gives "gz".
        if (FileName.lastIndexOf('.') != -1 && FileName.lastIndexOf('.') != 0) {
            extension = FileName.substring(FileName.lastIndexOf('.') + 1);
        } else {
            extension = "";
        }
        return extension;
    }

    public static void nodeFade(Node node, double start, double finish) {
        // Fades take 400 ms here and in the pane helpers, 200 ms in the Fast helpers, except the
        // one-argument nodeFadeOutFast, which takes 100 ms.
        FadeTransition animFilePathTransition = new FadeTransition(Duration.millis(400), node);
        animFilePathTransition.setFromValue(start);
        animFilePathTransition.setToValue(finish);
        animFilePathTransition.play();

    }

    public static void paneFadeOut(Pane pane) {
        FadeTransition animFilePathTransition = new FadeTransition(Duration.millis(400), pane);
        // Starting from the current opacity avoids a jump when a fade interrupts another one.
        animFilePathTransition.setFromValue(pane.getOpacity());
        animFilePathTransition.setToValue(0.0);
        animFilePathTransition.play();

    }

    public static void nodeFadeOutFast(Node pane) {
        FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(100), pane);
        fadeOutTransition.setFromValue(pane.getOpacity());
        fadeOutTransition.setToValue(0.0);
        fadeOutTransition.play();
    }

    public static void nodeFadeOutFast(Node pane, EventHandler<ActionEvent> actionEvent) {
        FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(200), pane);
        fadeOutTransition.setFromValue(pane.getOpacity());
        fadeOutTransition.setToValue(0.0);
        // The handler runs once the node is fully transparent.
        fadeOutTransition.setOnFinished(actionEvent);
        fadeOutTransition.play();
    }

    public static void nodeFadeInFast(Node pane, EventHandler<ActionEvent> actionEvent) {
        FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(200), pane);
        fadeOutTransition.setFromValue(pane.getOpacity());
        fadeOutTransition.setToValue(1.0);
        fadeOutTransition.setOnFinished(actionEvent);
        fadeOutTransition.play();
    }

    public static void nodeFadeInFast(Node pane) {
        FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(200), pane);
        fadeOutTransition.setFromValue(pane.getOpacity());
        fadeOutTransition.setToValue(1.0);
        fadeOutTransition.play();
    }
    
    public static void nodeFadeFromToFast(Node pane, double start , double stop) {
        FadeTransition fadeOutTransition = new FadeTransition(Duration.millis(200), pane);
        fadeOutTransition.setFromValue(start);
        fadeOutTransition.setToValue(stop);
        fadeOutTransition.play();
    }
    
    public static void paneFadeTo(Pane pane, double finish) {
        FadeTransition animFilePathTransition = new FadeTransition(Duration.millis(400), pane);
        animFilePathTransition.setFromValue(pane.getOpacity());
        animFilePathTransition.setToValue(finish);
        animFilePathTransition.play();
    }

    public static Color interpolateColor(double distDrones, double distDronesMin, double distDronesMax, double zoomlevel2) {
        // The range is split at its midpoint. The upper half blends green to red, and the lower
        // half blends blue to green.
        double mid = (distDronesMax + distDronesMin) / 2;
        Color color1;
        Color color2;
        double valueMax;
        double valueMin;
        if (distDrones >= mid) {
            color1 = Color.rgb(0, 255, 0);
            color2 = Color.rgb(255, 0, 0);
            valueMin = mid;
            valueMax = distDronesMax;
        } else {
            color1 = Color.rgb(0, 0, 255);
            color2 = Color.rgb(0, 255, 0);
            valueMin = distDronesMin;
            valueMax = mid;
        }
        // ratio is 1 at the lower end of the chosen half, where color1 applies, and 0 at the upper
        // end. For example min 0, max 100, d 75: mid 50, ratio 0.5, so the result is
        // rgb(127,127,0).
        float ratio = (float) ((valueMax - distDrones) / (valueMax - valueMin));
        float inverseRatio = 1f - ratio;
        double r = color1.getRed() * ratio + color2.getRed() * inverseRatio;
        double g = color1.getGreen() * ratio + color2.getGreen() * inverseRatio;
        double b = color1.getBlue() * ratio + color2.getBlue() * inverseRatio;
        // Clamping to 0–255 keeps inputs outside the min–max range on the end colours.
        r = Math.max(0, Math.min(255 * 1, 255 * r));
        g = Math.max(0, Math.min(255 * 1, 255 * g));
        b = Math.max(0, Math.min(255 * 1, 255 * b));
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public static double roundTo3Decimal(Number number) {
        // Math.round rounds halves upward, so 2.3455 gives 2.346 when its double value is not just
        // below the half.
        return Math.round(number.doubleValue() * 1000) / 1000.0;
    }

    public static double roundTo2Decimal(Number number) {
        return Math.round(number.doubleValue() * 100) / 100.0;
    }

    public static double roundTo1Decimal(Number number) {
        return Math.round(number.doubleValue() * 10) / 10.0;
    }

    public static double convertDegreetoRadian(double number) {
        return number / 180 * Math.PI;
    }

    public static Color chooseWorBforBestContrast(Color cl) {
        // Counting the perceptive luminance - human eye favors green color... 
        int luminance = (299 * (int) Math.round(cl.getRed() * 255) + 587 * (int) Math.round(cl.getGreen() * 255) + 114 * (int) Math.round(cl.getBlue() * 255)) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    public static String completeStringToLength(String source, int length) {
        String result = source;
        // Pads on the right with spaces; a source already at or past the length comes back
        // unchanged.
        while (result.length() < length) {
            result = result.concat(" ");
        }
        return result;
    }

    public static String padLeft(int n, String padchar, Object source) {
        StringBuilder sb = new StringBuilder(String.valueOf(source));
        // Prepends padchar until the length is at least n, so padLeft(3, "0", 7) gives "007". A
        // multi-character padchar can go past n.
        while (sb.length() < n) {
            sb.insert(0, padchar);
        }
        return sb.toString();

    }

    public static boolean isNotValidateEmail(
            final String email) {

        // Requires only some text, an '@' and some text. Greedy groups let "a@b@c" match, and the
        // method returns true when there is no match.
        java.util.regex.Matcher matcher = Pattern.compile("^(.+)@(.+)$").matcher(email);
        return !matcher.matches();
    }

    static public boolean testInet(String host) {
        Socket sock = new Socket();
        InetSocketAddress addr = new InetSocketAddress(host, 80);

        try {
            // Blocks for up to 10 s trying port 80; any connect failure, including a timeout,
            // gives false.
            sock.connect(addr, 10000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                // Errors while closing are ignored, so the result depends only on the connect.
                sock.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Writes the image as PNG, storing the pixel size derived from the resolution in its metadata.
     * @param pngFile
     * @param bufferedImage
     * @param resolution
     * @throws java.io.IOException
     */
    public static void saveBufferedImage(File pngFile, BufferedImage bufferedImage, double resolution)throws IOException  {
        // The target file is deleted before any writer is tried. If no PNG writer qualifies,
        // nothing is written and the file stays gone.
        pngFile.delete();
        final String formatName = "png";
        for (Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName(formatName); iw.hasNext();) {
        ImageWriter writer = iw.next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
        IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
        // Only a writer whose default metadata is writable and supports the standard tree can take
        // the pixel size. The first such writer is used, and the loop then stops.
        if (!metadata.isReadOnly() && metadata.isStandardMetadataFormatSupported()) {
        // setting the dpi.
        setResolution(metadata,resolution);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(pngFile)) {
        writer.setOutput(stream);
        writer.write(metadata, new IIOImage(bufferedImage, null, metadata), writeParam);
        }
        break;
        }
        }
    }

    private static void setResolution(IIOMetadata metadata, double resolution ) throws IIOInvalidTreeException {
        // Pixel size derived from the resolution
        double res = 1.0 * resolution / 10 / 2.54;
        // Set metadata fields      
        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(res));
        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(res));
        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);
        // Merging into the standard-format tree keeps the writer's other default metadata.
        metadata.mergeTree("javax_imageio_1.0", root);
    }

}
