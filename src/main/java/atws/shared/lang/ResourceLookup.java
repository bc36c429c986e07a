/*
 * Holds the Android Resources object taken from the first Context passed to initialize, and reads
 * strings, colors, drawables, typed arrays, integers and dimensions from it by resource id. Before
 * initialization most getters log and throw IllegalStateException through fail; getString instead
 * returns an empty string unless the app settings are in strict mode, and getDimension first tries
 * the system resources. The formatting and capitalizing helpers build on getString and
 * getTypedArray.
 */
package atws.shared.lang;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.LogUtils;
import app.i18n.AppStrings;

import atws.shared.AppResources.DimenRes;
import atws.shared.app2.ComponentLocator;

import java.text.MessageFormat;

public class ResourceLookup {

   private static Resources resources;

   public static boolean isInitialized() {
      return resources != null;
   }

    /**
     * Keeps only the first Context's resources; later calls leave the stored object unchanged.
     */
    public static void initialize(Context context) {
        Log.d("aTws", "L.initInstance()");
        if (resources == null) {
            resources = context.getResources();
        }
    }

    public static String getString(int id) {
        if (resources == null) {
            // only strict settings fail hard; otherwise an empty string is returned
            if (ComponentLocator.getAppSettings().isStrictMode()) {
                fail("L.getString()");
            }
            return "";
        }
        return resources.getString(id);
    }

    public static int getColor(int id) {
        if (resources == null) {
            fail("L.getColor()");
        }
        return resources.getColor(id);
    }

    public static Drawable getDrawable(int id) {
        if (resources == null) {
            fail("L.getDrawable()");
        }
        return resources.getDrawable(id);
    }

    public static TypedArray getTypedArray(int id) {
        if (resources == null) {
            fail("L.getTypedArray()");
        }
        return resources.obtainTypedArray(id);
    }

    public static int getInteger(int id) {
        if (resources == null) {
            fail("L.getInteger()");
        }
        return resources.getInteger(id);
    }
    
    public static float getDimension(int id) {
        if (resources == null) {
            // Before initialization, framework ids can still be resolved from the system
            // resources; an id not found there falls through to fail.
            try {
                return Resources.getSystem().getDimension(id);
            }
            catch(Resources.NotFoundException ignored) {}
            fail("L.getDimension()");
        }
        return resources.getDimension(id);
    }    

    public static int getDimensionPixels(int id) {
        if (resources == null) {
            fail("L.getDimensionPixels()");
        }
        return resources.getDimensionPixelSize(id);
    }

    public static String getFormattedString(int id, Object... params) {
        if (resources == null) {
            fail("L.getString(params)");
        }

        String out = resources.getString(id);
        if (out != null) {
            // MessageFormat treats a single quote as the start of quoted text, so each quote is
            // doubled first: Don't {0} becomes Don''t {0}, and formatting it with 5 yields Don't
            // 5.
            out = MessageFormat.format(out.replace("'", "''"), params);
        }
        return out;
    }

   public static float[] getFloatArray(int id) {
      TypedArray typedArray = getTypedArray(id);
      float[] floats = new float[typedArray.length()];
      for (int i = 0; i < floats.length; i++) {
         // Entries without a dimension fall back to the dialog text size, and that fallback is
         // read again on every pass of the loop.
         floats[i] = typedArray.getDimension(i, getDimension(DimenRes.dialog_text_size));
      }
      return floats;
   }

   public static String getStringWithArg(int id, String arg) {
      return getCapitalizedString(id, arg, false);
   }

   public static String getCapitalizedString(int id, String arg, boolean capitalize) {
      String out = getStringFormatted(id, new String[] { arg });
      // The emptiness check matters because getString can return an empty string before
      // initialization, and charAt(0) on it would throw; with capitalize set, shares becomes
      // Shares.
      if (capitalize && LogUtils.isNotEmpty(out)) {
         char ch = out.charAt(0);
         char upCh = Character.toUpperCase(ch);
         out = upCh + out.substring(1);
      }
      return out;
   }

   public static String getStringFormatted(int id, String[] args) {
      return AppStrings.replaceTokens(getString(id), args);
   }

   /**
    * Logs with the caller's tag before throwing, so the failing getter shows in the log even if
    * the exception is later caught.
    */
   protected static void fail(String msg) {
      IllegalStateException ex = new IllegalStateException("Resources are not initilized.");
      Log.e("aTws", msg + ": not initialized", ex);
      throw ex;
   }
}
