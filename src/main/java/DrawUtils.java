/*
 * Draws vertical color gradients one horizontal line at a time, measures text with the configured
 * font, and builds translucent images from pixel arrays. drawGradient splits an area into two
 * bands meeting at a middle color. drawBackground splits at a configured offset using configured
 * colors and steps. Both pass each band to drawGradientBand. The static block records how the
 * device stores one fixed color, and makeBackgroundTransparent clears exactly that pixel value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtils
{
    private static int backgroundColor;

    private static void drawGradientBand( Graphics g, int x1, int y1, int x2,
        int y2, int startRed, int startGreen, int startBlue,
        int redStep, int greenStep, int blueStep)
    {
        int red = startRed;
        int green = startGreen;
        int blue = startBlue;
        // The first line uses the start color unchanged. The loop then draws y2 - y1 more lines,
        // so the band covers y1 through y2 inclusive.
        g.setColor( red, green, blue);
        g.drawLine( x1, y1, x2, y1);
        // Graphics.setColor throws when a channel leaves 0..255, so steps that overshoot end the
        // band early at the catch.
        try
        {
            for (int i = 0; i < y2 - y1; i++)
            {
                red += redStep;
                green += greenStep;
                blue += blueStep;
                g.setColor( red, green, blue);
                g.drawLine( x1, y1 + i + 1, x2, y1 + i + 1);
            }
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    public static void drawGradient( Graphics g, int x1, int y1, int x2,
                                     int y2, int topColor, int middleColor,
                                     int bottomColor)
    {
        // When the height is odd, the top band gets the extra line: height 11 gives 6 lines above
        // the midpoint and 5 below. Heights below 2 make a divisor zero and throw
        // ArithmeticException.
        int totalHeight = y2 - y1;
        int halfHeight = totalHeight / 2;
        int secondHalf = totalHeight - halfHeight;
        int topR = topColor >> 16 & 0xff;
        int topG = topColor >> 8 & 0xff;
        int topB = topColor & 0xff;
        int midR = middleColor >> 16 & 0xff;
        int midG = middleColor >> 8 & 0xff;
        int midB = middleColor & 0xff;
        int botR = bottomColor >> 16 & 0xff;
        int botG = bottomColor >> 8 & 0xff;
        int botB = bottomColor & 0xff;
        int topRed = topR;
        int topGreen = topG;
        int topBlue = topB;
        int midRed = midR;
        int midGreen = midG;
        int midBlue = midB;
        int botRed = botR;
        int botGreen = botG;
        int botBlue = botB;
        // Integer steps truncate, so a band can stop short of its target color. For example, a red
        // change of 100 over 6 lines steps by 16 and ends 96 above the start.
        int topRedStep = (midRed - topRed) / secondHalf;
        int topGreenStep = (midGreen - topGreen) / secondHalf;
        int topBlueStep = (midBlue - topBlue) / secondHalf;
        drawGradientBand( g, x1, y1, x2, y1 + secondHalf, topRed, topGreen,
            topBlue, topRedStep, topGreenStep, topBlueStep);
        int botRedStep = (botRed - midRed) / halfHeight;
        int botGreenStep = (botGreen - midGreen) / halfHeight;
        int botBlueStep = (botBlue - midBlue) / halfHeight;
        // The bottom band starts on the line where the top band ends, redrawing that line in the
        // middle color.
        drawGradientBand( g, x1, y1 + secondHalf, x2, y2, midRed, midGreen,
            midBlue, botRedStep, botGreenStep, botBlueStep);
    }

    public static void drawBackground( Graphics g, int x1, int y1, int x2,
                                       int y2)
    {
        // The two bands meet AppConfig.baselineOffset below y1, and their colors and steps come
        // from AppConfig rather than from the arguments.
        drawGradientBand( g, x1, y1, x2, y1 +
            AppConfig.baselineOffset,
            AppConfig.gradientRed0,
            AppConfig.gradientGreen0,
            AppConfig.gradientBlue0,
            AppConfig.gradientRedStep1,
            AppConfig.gradientGreenStep1,
            AppConfig.gradientBlueStep1);
        drawGradientBand( g, x1, y1 +
            AppConfig.baselineOffset, x2, y2,
            AppConfig.gradientRed1,
            AppConfig.gradientGreen1,
            AppConfig.gradientBlue1,
            AppConfig.gradientRedStep2,
            AppConfig.gradientGreenStep2,
            AppConfig.gradientBlueStep2);
    }

    private static Image tintPixels( int[] pixels, int alpha, int width, int height)
    {
        // Each call rewrites every alpha byte of the shared array, so the alpha from an earlier
        // call does not carry over.
        int alphaShifted = alpha << 24;
        for (int i = 0; i < pixels.length; i++)
            pixels[ i] = alphaShifted | pixels[ i] & 0xffffff;
        return Image.createRGBImage( pixels, width, height, true);
    }

    public static Image[] createAlphaImages( int height)
    {
        // Builds five strips of the same color, with alpha falling from 150 to 70 in steps of 20.
        // The pixels are read once and retinted for each strip.
        Image baseImage = Image.createImage( 3, height);
        Graphics g = baseImage.getGraphics();
        g.setColor( AppConfig.colorTable[ 6]);
        g.fillRect( 0, 0, 3, height);
        int width = baseImage.getWidth();
        int imgHeight = baseImage.getHeight();
        int[] pixels = new int[width * imgHeight];
        baseImage.getRGB( pixels, 0, width, 0, 0, width, imgHeight);
        Image[] images = new Image[5];
        images[ 0] = tintPixels( pixels, 150, width, imgHeight);
        images[ 1] = tintPixels( pixels, 130, width, imgHeight);
        images[ 2] = tintPixels( pixels, 110, width, imgHeight);
        images[ 3] = tintPixels( pixels, 90, width, imgHeight);
        images[ 4] = tintPixels( pixels, 70, width, imgHeight);
        return images;
    }

    /**
     * Sums the per-character widths from AppConfig.font, so an empty string gives 0.
     */
    public static int stringWidth( String s)
    {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += AppConfig.font.charWidth(
                s.charAt( i));
        return width;
    }

    public static Image makeBackgroundTransparent( Image image, int alpha)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB( pixels, 0, width, 0, 0, width, height);
        // The given alpha is applied to all non-background pixels
        int alphaShifted = alpha << 24;
        for (int i = 0; i < pixels.length; i++)
        {
            // Only exact matches of the whole pixel value become fully transparent. Every other
            // pixel keeps its RGB and takes the new alpha.
            if (pixels[ i] == backgroundColor)
                pixels[ i] = 0;
            else
                pixels[ i] = alphaShifted | pixels[ i] & 0xffffff;
        }
        return Image.createRGBImage( pixels, width, height, true);
    }

    static
    {
        // Reading back a painted pixel gives the color as the device stores it, which may differ
        // from the requested value. makeBackgroundTransparent therefore compares against what the
        // device actually holds.
        Image bgTest = Image.createImage( 1, 1);
        Graphics bgGfx = bgTest.getGraphics();
        bgGfx.setColor( 15790320);
        bgGfx.fillRect( 0, 0, 1, 1);
        int[] pixels = new int[1];
        bgTest.getRGB( pixels, 0, 1, 0, 0, 1, 1);
        backgroundColor = pixels[ 0];
    }
}
