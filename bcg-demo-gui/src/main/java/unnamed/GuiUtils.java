/*
 * Static helpers for loading and resizing images, for formatting numbers with a point as decimal
 * separator, and for sleeping without a checked exception.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class GuiUtils {

    double valueD;
    double valueC;
    double valueB;
    double valueA;
    int count;

    public static Image loadImage(final String name) throws IOException {
        ImageIcon icon;
        BufferedImage img;

        // ImageIO.read throws IOException when the file can't be read, and it returns null when no
        // reader handles the file's format.
        img = ImageIO.read(new File(name));
        icon = new ImageIcon(img);
        return icon.getImage();
    }

    public static Image scaleImage(final Image srcImg, final int w, final int h) {
        // The result is always opaque RGB at exactly w by h, so any transparency in srcImg is lost
        // and the aspect ratio is not kept.
        final BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = resizedImg.createGraphics();
        // use bilinear interpolation
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // draw the image
        g2.drawImage(srcImg, 0, 0, w, h, null);
        // Frees the graphics context; the image keeps what was drawn on it.
        g2.dispose();
        return resizedImg;
    }

    public static String formatNumber(final Locale pLocale, final char pDecimalSeparator, final String pPattern,
            final double pValue, final RoundingMode pRounding) {
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(pLocale);
        // the separator is always a point
        dfs.setDecimalSeparator('.');
        // For example, pattern "0.0" with HALF_UP turns 2.25 into "2.3", whatever separator the
        // locale itself uses.
        DecimalFormat df = new DecimalFormat(pPattern, dfs);
        df.setRoundingMode(pRounding);
        return df.format(pValue);
    }

    /**
     * Returns true only when the sleep was interrupted, after printing the stack trace; callers
     * never see the exception.
     */
    public static boolean sleepMillis(final int pMillis) {
        try {
            Thread.sleep(pMillis);
            return false;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
