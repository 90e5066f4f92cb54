package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in (see StubServer): a renderer stand-in. It makes plain PNGs itself:
 * a picture file scaled to the asked size, a text file's page as one grey bar per line, any other
 * file as an empty framed page; PDF pages are counted from the file, text pages at 50 lines each.
 */
final class Pictures {
    private static final int LINES = 50;
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page[^s]");

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, 0, w, h, rgb);
        return img;
    }

    private static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int j = Math.max(0, y); j < Math.min(img.getHeight(), y + h); j++)
            for (int i = Math.max(0, x); i < Math.min(img.getWidth(), x + w); i++)
                img.setRGB(i, j, rgb);
    }

    private static String text(byte[] b) {
        for (int i = 0; i < Math.min(b.length, 4096); i++)
            if (b[i] == 0)
                return null;
        return new String(b, StandardCharsets.UTF_8);
    }

    static int pageCount(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        String t = text(b);
        if (new String(b, 0, Math.min(b.length, 5), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            Matcher m = PDF_PAGE.matcher(new String(b, StandardCharsets.ISO_8859_1));
            int n = 0;
            while (m.find())
                n++;
            return Math.max(1, n);
        }
        if (t != null)
            return Math.max(1, (t.split("\n", -1).length + LINES - 1) / LINES);
        return 1;
    }

    /** Page p (from 0) of f at w x h. */
    static BufferedImage page(File f, int w, int h, int p) throws IOException {
        BufferedImage pic = ImageIO.read(f);
        if (pic != null)
            return scaled(pic, w, h);
        BufferedImage img = solid(w, h, 0xFFFFFF);
        int margin = Math.max(1, w / 12);
        String t = text(Files.readAllBytes(f.toPath()));
        if (t == null || t.startsWith("%PDF-")) {
            fill(img, margin, margin, w - 2 * margin, 1, 0x808080);
            fill(img, margin, h - margin, w - 2 * margin, 1, 0x808080);
            fill(img, margin, margin, 1, h - 2 * margin, 0x808080);
            fill(img, w - margin, margin, 1, h - 2 * margin, 0x808080);
            return img;
        }
        String[] lines = t.split("\n", -1);
        int lh = Math.max(2, (h - 2 * margin) / LINES);
        for (int i = 0; i < LINES && p * LINES + i < lines.length; i++) {
            int len = Math.min(lines[p * LINES + i].trim().length(), 80);
            fill(img, margin, margin + i * lh + lh / 4, (w - 2 * margin) * len / 80, Math.max(1, lh / 2), 0x909090);
        }
        return img;
    }

    /** A picture file scaled to width w, any other file as its first page. */
    static BufferedImage thumb(File f, int w) throws IOException {
        BufferedImage pic = ImageIO.read(f);
        if (pic == null)
            return page(f, w, w * 11 / 8, 0);
        return scaled(pic, w, Math.max(1, pic.getHeight() * w / Math.max(1, pic.getWidth())));
    }

    private static BufferedImage scaled(BufferedImage pic, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                img.setRGB(i, j, pic.getRGB(i * pic.getWidth() / w, j * pic.getHeight() / h));
        return img;
    }
}
