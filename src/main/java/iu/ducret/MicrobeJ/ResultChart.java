package iu.ducret.MicrobeJ;

import java.awt.Color;

/**
 * Shared helpers of the result charts: axis labels from column headings and the colour schemes of
 * series and bins.
 */
public class ResultChart {

    /**
     * Scheme 0 cycles through distinct colours; the others spread n colours along a gradient.
     */
    public static final String[] COLOR_SCHEME = new String[]{"Default", "Spectrum", "Gray", "Heat"};
    private static final Color[] DEFAULT_COLORS = new Color[]{
        new Color(31, 119, 180), new Color(255, 127, 14), new Color(44, 160, 44), new Color(214, 39, 40),
        new Color(148, 103, 189), new Color(140, 86, 75), new Color(227, 119, 194), new Color(127, 127, 127),
        new Color(188, 189, 34), new Color(23, 190, 207)};

    /**
     * The title part of a "title#formula" heading, or the heading itself.
     */
    public static String getLabelAxis(String heading) {
        if (heading == null) return "";
        int i = heading.indexOf('#');
        // i > 0 rather than i >= 0: a heading that starts with '#' is kept whole instead of giving
        // an empty label.
        return i > 0 ? heading.substring(0, i) : heading;
    }

    public static Color[] getColors(int scheme, int n) {
        // A negative n gives no colours.
        Color[] colors = new Color[Math.max(n, 0)];
        for (int i = 0; i < colors.length; i++) {
            // position of colour i along the gradient, from 0 to 1
            float f = n > 1 ? i / (float) (n - 1) : 0;
            switch (scheme) {
                case 1:
                    // Hue runs from 0.8 down to 0: for n = 3 that is 0.8, 0.4 and 0.
                    colors[i] = Color.getHSBColor(0.8f * (1 - f), 1f, 1f);
                    break;
                case 2:
                    // Brightness runs from 0.1 to 0.9, so the ends are never pure black or pure
                    // white.
                    colors[i] = Color.getHSBColor(0, 0, 0.1f + 0.8f * f);
                    break;
                case 3:
                    // black, red, yellow then white
                    float v = 3 * f;
                    // The float Color constructor needs each channel in 0..1, so each one is
                    // clamped. f = 0.5 gives v = 1.5 and the colour (1, 0.5, 0).
                    colors[i] = new Color(Math.min(v, 1f), Math.max(Math.min(v - 1, 1f), 0f), Math.max(v - 2, 0f));
                    break;
                default:
                    // The list repeats after ten series.
                    colors[i] = DEFAULT_COLORS[i % DEFAULT_COLORS.length];
            }
        }
        return colors;
    }
}
