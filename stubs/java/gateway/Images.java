/*
 * Every image the stand-in gateway sends is drawn here at run time (headless AWT, written as PNG
 * or JPEG): the registration captcha, emoticons, the page pictures of images.txt, user avatars,
 * the wallpaper, and uploaded photos scaled to fit the caller's screen.
 */
package gateway;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    static Color color(String hex) {
        return new Color(Integer.parseInt(hex.trim().substring(1), 16));
    }

    static Graphics2D paper(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, format, b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws text centred in the box, shrinking the font until it fits the width. */
    static void centre(Graphics2D g, String text, int x, int y, int w, int h, int style, int size) {
        FontMetrics fm;
        do {
            g.setFont(new Font(Font.SANS_SERIF, style, size));
            fm = g.getFontMetrics();
            size--;
        } while (fm.stringWidth(text) > w - 4 && size > 6);
        g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    static byte[] captcha(String code, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paper(img);
        Random r = new Random(code.hashCode());
        g.setColor(new Color(235, 240, 250));
        g.fillRect(0, 0, w, h);
        for (int k = 0; k < 12; k++) {
            g.setColor(new Color(150 + r.nextInt(100), 150 + r.nextInt(100), 150 + r.nextInt(100)));
            g.drawLine(r.nextInt(w), r.nextInt(h), r.nextInt(w), r.nextInt(h));
        }
        int step = w / (code.length() + 1);
        for (int k = 0; k < code.length(); k++) {
            g.setColor(new Color(r.nextInt(90), r.nextInt(90), 60 + r.nextInt(120)));
            g.setFont(new Font(Font.SERIF, Font.BOLD, Math.max(12, h * 2 / 3)));
            g.drawString(code.substring(k, k + 1), step / 2 + k * step + r.nextInt(4), h * 3 / 4 - r.nextInt(Math.max(1, h / 6)));
        }
        return encode(img, "png");
    }

    /** spec = key|keywords|description|primary|face colour|face kind, drawn as a size x size face. */
    static byte[] emoticon(String[] spec, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paper(img);
        float s = size / 12f;
        String kind = spec[5];
        g.scale(s, s);
        g.setStroke(new BasicStroke(1f));
        if (kind.equals("heart")) {
            Path2D.Float p = new Path2D.Float();
            p.moveTo(6, 11);
            p.curveTo(-2, 5, 2, -1, 6, 3);
            p.curveTo(10, -1, 14, 5, 6, 11);
            g.setColor(color(spec[4]));
            g.fill(p);
            return encode(img, "png");
        }
        g.setColor(color(spec[4]));
        g.fillOval(0, 0, 11, 11);
        g.setColor(new Color(90, 60, 0));
        g.drawOval(0, 0, 11, 11);
        g.setColor(Color.BLACK);
        if (kind.equals("cool")) {
            g.fillRect(2, 3, 3, 2);
            g.fillRect(7, 3, 3, 2);
            g.drawLine(4, 3, 8, 3);
        } else if (kind.equals("wink")) {
            g.fillRect(3, 3, 2, 2);
            g.drawLine(7, 4, 9, 4);
        } else {
            g.fillRect(3, 3, 2, 2);
            g.fillRect(7, 3, 2, 2);
        }
        if (kind.equals("sad") || kind.equals("angry")) {
            g.drawArc(3, 7, 6, 4, 0, 180);
        } else if (kind.equals("surprise")) {
            g.drawOval(4, 6, 3, 4);
        } else if (kind.equals("grin")) {
            g.fillArc(2, 4, 8, 6, 180, 180);
        } else {
            g.drawArc(3, 4, 6, 4, 180, 180);
            if (kind.equals("tongue")) {
                g.setColor(Color.RED);
                g.fillOval(5, 7, 3, 3);
            }
        }
        return encode(img, "png");
    }

    /** spec = name|width|height|background|foreground|label (images.txt). */
    static byte[] picture(String[] spec) {
        int w = Integer.parseInt(spec[1]), h = Integer.parseInt(spec[2]);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paper(img);
        g.setPaint(new GradientPaint(0, 0, color(spec[3]), w, h, color(spec[3]).darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(color(spec[4]));
        if (spec[5].length() == 0) {
            for (int k = -h; k < w; k += 12) {
                g.drawLine(k, h, k + h, 0);
            }
        } else {
            centre(g, spec[5], 0, 0, w, h, Font.BOLD, Math.min(h / 2, 18));
        }
        return encode(img, "png");
    }

    /** A round badge with the initials of the display name, coloured after the username. */
    static byte[] avatar(String name, String display, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = paper(img);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.8f));
        g.fillOval(0, 0, size - 1, size - 1);
        String initials = "";
        for (String part : display.trim().split(" +")) {
            if (part.length() > 0 && initials.length() < 2) {
                initials += Character.toUpperCase(part.charAt(0));
            }
        }
        g.setColor(Color.WHITE);
        centre(g, initials, 0, 0, size, size, Font.BOLD, size / 2);
        return encode(img, "png");
    }

    static byte[] wallpaper(int w, int h, String text, String c1, String c2) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paper(img);
        g.setPaint(new GradientPaint(0, 0, color(c1), 0, h, color(c2)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 60));
        for (int k = 0; k < 6; k++) {
            g.fillOval(w * k / 5 - w / 8, h / 2 + (k % 2 == 0 ? -h / 6 : h / 10), w / 3, w / 3);
        }
        g.setColor(new Color(255, 255, 255, 200));
        centre(g, text, 0, 0, w, h, Font.BOLD, Math.max(10, w / 10));
        return encode(img, "png");
    }

    static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /** Width and height of the photo once it is fitted into maxW x maxH; {0, 0} if it is no image. */
    static int[] fitSize(BufferedImage img, int maxW, int maxH) {
        if (img == null) {
            return new int[] {0, 0};
        }
        double f = Math.min(1.0, Math.min((double) maxW / img.getWidth(), (double) maxH / img.getHeight()));
        return new int[] {Math.max(1, (int) (img.getWidth() * f)), Math.max(1, (int) (img.getHeight() * f))};
    }

    /** The photo scaled to fit maxW x maxH, as JPEG; the original bytes if they are no image. */
    static byte[] fit(byte[] data, int maxW, int maxH) {
        BufferedImage src = decode(data);
        if (src == null) {
            return data;
        }
        int[] wh = fitSize(src, maxW, maxH);
        BufferedImage img = new BufferedImage(wh[0], wh[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = paper(img);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, wh[0], wh[1], Color.WHITE, null);
        return encode(img, "jpg");
    }
}
