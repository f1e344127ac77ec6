package com.torlelin.image.ocr;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;

import javax.imageio.ImageIO;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads text from screen images with the tesseract OCR engine, run as a process on the image.
 */
public class OcrHelper {

    private static final OcrHelper INSTANCE = new OcrHelper();

    public static OcrHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The text in the area of the image.
     */
    public String recognize(BufferedImage image, Rectangle area, int zoom, boolean processAll, boolean hasColor,
                            String trainingPath, String color, int sensitivity, Object unused, String language) {
        return tesseract(prepare(image, area, zoom, hasColor, color, sensitivity), processAll, trainingPath, language, false).trim();
    }

    /**
     * Where the text (one or more words on one line) appears in the area of the image, in screen
     * coordinates. Tesseract is the one engine, so ocrMode and ocrOptions choose nothing.
     */
    public Rectangle[] findText(String text, BufferedImage image, Rectangle area, String ocrMode, int zoom, boolean processAll,
                                boolean hasColor, String trainingPath, String color, int sensitivity, String language,
                                boolean unused, Object unused2, String ocrOptions) {
        Rectangle r = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        double scale = zoom > 1 ? zoom : 1;
        String tsv = tesseract(prepare(image, r, zoom, hasColor, color, sensitivity), processAll, trainingPath, language, true);
        // The words of each line: columns level, page, block, paragraph, line, word, left, top, width, height, conf, text
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cols = row.split("\t");
            if (cols.length == 12 && "5".equals(cols[0]) && !cols[11].trim().isEmpty()) {
                lines.computeIfAbsent(cols[2] + "." + cols[3] + "." + cols[4], k -> new ArrayList<>()).add(cols);
            }
        }
        String[] wanted = text.trim().split("\\s+");
        List<Rectangle> found = new ArrayList<>();
        for (List<String[]> words : lines.values()) {
            for (int i = 0; i + wanted.length <= words.size(); i++) {
                Rectangle box = null;
                for (int j = 0; j < wanted.length && (j == 0 || box != null); j++) {
                    String[] word = words.get(i + j);
                    Rectangle wordBox = null;
                    if (word[11].trim().equals(wanted[j])) {
                        wordBox = new Rectangle(r.x + (int) (Integer.parseInt(word[6]) / scale), r.y + (int) (Integer.parseInt(word[7]) / scale),
                                (int) Math.ceil(Integer.parseInt(word[8]) / scale), (int) Math.ceil(Integer.parseInt(word[9]) / scale));
                    }
                    box = wordBox == null ? null : box == null ? wordBox : box.union(wordBox);
                }
                if (box != null) {
                    found.add(box);
                }
            }
        }
        return found.toArray(new Rectangle[0]);
    }

    /**
     * The area, enlarged zoom times when zoom is above 1; with a colour, the pixels within
     * sensitivity (per channel) of it become black text on white.
     */
    private BufferedImage prepare(BufferedImage image, Rectangle area, int zoom, boolean hasColor, String color, int sensitivity) {
        BufferedImage part = ImageUtils.crop(image, area);
        if (zoom > 1) {
            BufferedImage zoomed = new BufferedImage(part.getWidth() * zoom, part.getHeight() * zoom, BufferedImage.TYPE_INT_RGB);
            zoomed.getGraphics().drawImage(part.getScaledInstance(zoomed.getWidth(), zoomed.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);
            part = zoomed;
        }
        if (hasColor && color != null) {
            int rgb = Integer.decode(color);
            for (int y = 0; y < part.getHeight(); y++) {
                for (int x = 0; x < part.getWidth(); x++) {
                    int p = part.getRGB(x, y);
                    boolean text = ImageUtils.channelDistance(p, rgb) <= sensitivity;
                    part.setRGB(x, y, text ? 0 : 0xFFFFFF);
                }
            }
        }
        return part;
    }

    /**
     * Runs tesseract on the image: plain text, or with tsv one row per recognised item. processAll
     * looks for sparse text all over the image instead of reading it as a page.
     */
    private String tesseract(BufferedImage image, boolean processAll, String trainingPath, String language, boolean tsv) {
        File input = null;
        try {
            input = File.createTempFile("ocr", ".png");
            ImageIO.write(image, "png", input);
            List<String> command = new ArrayList<>(Arrays.asList("tesseract", input.getPath(), "stdout",
                    "-l", language != null ? language : "eng", "--psm", processAll ? "11" : "3"));
            if (trainingPath != null) {
                command.add("--tessdata-dir");
                command.add(trainingPath);
            }
            if (tsv) {
                command.add("tsv");
            }
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = read(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new InternalException(null, "OCR failed (tesseract exit " + process.exitValue() + ")", InternalException.INTERNAL_ERROR);
            }
            return out;
        } catch (IOException e) {
            throw new InternalException(e, "OCR failed: " + e.getMessage(), InternalException.INTERNAL_ERROR);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InternalException(e, "OCR interrupted", InternalException.INTERNAL_ERROR);
        } finally {
            if (input != null) {
                input.delete();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
