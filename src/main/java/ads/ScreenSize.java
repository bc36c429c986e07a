/*
 * Describes screen dimensions and picks, from a list of candidate sizes, the one that best fits a
 * device's pixel size. Orientation comes from comparing width with height, and a square counts as
 * portrait. Separate helpers check whether the horizontal and vertical scale factors between two
 * sizes differ by more than 15%.
 */
package ads;

public class ScreenSize {

    public static final ScreenSize SIZE_240_320 = new ScreenSize(240, 320, "240x320");
    public static final ScreenSize SIZE_320_240 = new ScreenSize(320, 240, "320x240");
    public static final ScreenSize SIZE_360_480 = new ScreenSize(360, 480, "360x480");
    public static final ScreenSize SIZE_480_360 = new ScreenSize(480, 360, "480x360");
    public static final ScreenSize SIZE_360_640 = new ScreenSize(360, 640, "360x640");
    public static final ScreenSize SIZE_640_360 = new ScreenSize(640, 360, "640x360");
    public static final ScreenSize SIZE_480_320 = new ScreenSize(480, 320, "480x320");
    public static final ScreenSize SIZE_320_480 = new ScreenSize(320, 480, "320x480");
    public static final ScreenSize SIZE_480_640 = new ScreenSize(480, 640, "480x640");
    public static final ScreenSize SIZE_640_480 = new ScreenSize(640, 480, "640x480");
    public static final ScreenSize SIZE_480_800 = new ScreenSize(480, 800, "480x800");
    public static final ScreenSize SIZE_800_480 = new ScreenSize(800, 480, "800x480");
    public static final ScreenSize SIZE_480_854 = new ScreenSize(480, 854, "480x854");
    public static final ScreenSize SIZE_854_480 = new ScreenSize(854, 480, "854x480");
    public static final ScreenSize SIZE_240_400 = new ScreenSize(240, 400, "240x400");
    public static final ScreenSize SIZE_400_240 = new ScreenSize(400, 240, "400x240");
    public static final ScreenSize SIZE_600_1024 = new ScreenSize(600, 1024, "600x1024");
    public static final ScreenSize SIZE_1024_600 = new ScreenSize(1024, 600, "1024x600");
    public static final ScreenSize SIZE_1280_720 = new ScreenSize(1280, 720, "1280x720");
    public static final ScreenSize SIZE_1920_1080 = new ScreenSize(1920, 1080, "1920x1080");

    /**
     * Each size appears next to its rotated twin. 1280x720 and 1920x1080 are left out here but
     * appear in PREFERRED_SIZES.
     */
    public static final ScreenSize [] COMMON_SIZES = {
        SIZE_320_240, SIZE_240_320, 
        SIZE_400_240, SIZE_240_400,

        SIZE_360_480, SIZE_480_360, 
        SIZE_360_640, SIZE_640_360,

        SIZE_320_480, SIZE_480_320,
        SIZE_480_640, SIZE_640_480,

        SIZE_480_800, SIZE_800_480,
        SIZE_480_854, SIZE_854_480,

        SIZE_600_1024, SIZE_1024_600,

    };

    /**
     * Holds four landscape sizes only, so a portrait device finds no compatible entry here and
     * gets the default.
     */
    public static final ScreenSize [] PREFERRED_SIZES = {
        SIZE_320_240, SIZE_640_480, SIZE_800_480, SIZE_1280_720
    };


    private final int width;
    private final int height;
    private final String label;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        return label;
    }

    public ScreenSize(int w, int h, String label) {
        width = w;
        height = h;
        this.label = label;
    }

    /**
     * Because width == height counts as portrait, two squares are already compatible through the
     * first clause of isCompatibleWith.
     */
    public boolean isPortrait() {
        return width <= height;
    }

    public int getLongSide() {
        return isPortrait() ? height : width;
    }


    /**
     * Compares dimensions only and ignores labels.
     */
    public boolean hasSameSize(ScreenSize s) {
        return (s.getWidth() == width && s.getHeight() == height);
    }

    public boolean isCompatibleWith(ScreenSize s) {
        return s.isPortrait() == isPortrait() || 
            (s.getWidth()==s.getHeight() && width == height);
    }

    /**
     * getLabel is called on the result, so defaultSize must be non-null whenever no candidate may
     * be compatible.
     */
    public static String findLabel(int width, int height, 
                                   ScreenSize [] sizes, ScreenSize defaultSize) {
        return findBestSize(width, height, sizes, defaultSize).getLabel();
    }

    /**
     * An exact match returns at once. Otherwise a larger compatible candidate replaces the current
     * pick only while the pick's long side is no more than the device's. For example, a 300x500
     * device checked against COMMON_SIZES picks 240x320, then 240x400, then 360x480, then 360x640.
     * At that point 640 > 500, so no later entry replaces it.
     */
    public static ScreenSize findBestSize(int width, int height, 
                                          ScreenSize [] sizes, ScreenSize defaultSize) {
        ScreenSize deviceSize = new ScreenSize(width, height, "");
        ScreenSize result = null;
        for (int i=0; i < sizes.length; i++) {
            ScreenSize target = sizes[i];
            if (target.hasSameSize(deviceSize)) {
                return target;
            }
            if (target.isCompatibleWith(deviceSize)) {
                if (result == null || 
                    (target.getLongSide() > result.getLongSide() && 
                     result.getLongSide() <= deviceSize.getLongSide()) 
                    ) {
                    result = target;
                }
            }
        }

        // No candidate had the device's orientation, so the default is used.
        if (result == null) {
            result = defaultSize;
        }
        
        return result;
    }

    /**
     * The lower bound is 1/1.15, which gives the same 15% tolerance in both directions. For
     * example, an aspect of 1.0 against a target of 1.2 gives a ratio of 0.833, which counts as a
     * mismatch.
     */
    public static boolean isAspectMismatch(float aspect, float targetAspect) {
        float ratio = aspect / targetAspect;
        return (ratio>1.15 || ratio < 0.8695652173913044);            
    }

    /**
     * Compares the vertical scale factor with the horizontal one. For example, 480x800 against
     * 480x640 gives 1.25 over 1.0, which is a mismatch, while 480x800 against 240x400 gives 2 over
     * 2, which is not.
     */
    public static boolean isAspectMismatchPixels(int width, int height, int targetWidth, int targetHeight) {
        float aspect = (float)height/(float)targetHeight;
        float targetAspect = (float)width/(float)targetWidth;
        return isAspectMismatch(aspect, targetAspect);

    }


}
