package com.torlelin.image.ocr;

import com.torlelin.image.ImageUtils;
import org.junit.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OcrHelperTest {

    private static BufferedImage screen() {
        BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 300);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Sign in to continue", 40, 80);
        g.drawString("Forgot password", 40, 200);
        return image;
    }

    @Test
    public void tesseractReadsTheScreenAndFindsTextInsideTheAreaOnly() {
        BufferedImage screen = screen();
        String text = OcrHelper.getInstance().recognize(screen, new Rectangle(0, 0, 600, 300), -1, false, false, null, null, 0, null, null);
        assertTrue(text, text.contains("Sign in to continue") && text.contains("Forgot password"));

        Rectangle[] found = OcrHelper.getInstance().findText("Forgot password", screen, new Rectangle(0, 100, 600, 200),
                null, -1, true, false, null, null, 0, null, false, null, null);
        assertEquals(1, found.length);
        assertTrue(found[0].toString(), found[0].contains(new Rectangle(45, 180, 200, 20)));
        assertEquals(0, OcrHelper.getInstance().findText("Sign", screen, new Rectangle(0, 100, 600, 200),
                null, -1, true, false, null, null, 0, null, false, null, null).length);
    }

    @Test
    public void templateMatchFindsTheElementImageOnlyWhereItIs() {
        BufferedImage screen = screen();
        BufferedImage element = ImageUtils.crop(screen, new Rectangle(38, 175, 60, 30));
        assertEquals(Collections.singletonList(new Rectangle(38, 175, 60, 30)),
                ImageUtils.findAll(screen, element, new Rectangle(0, 0, 600, 300), 10));
        assertTrue(ImageUtils.findAll(screen, element, new Rectangle(0, 0, 600, 150), 10).isEmpty());
    }
}
