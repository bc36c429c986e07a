/*
 * Splits a display name into three strings. Index 0 holds the last two characters before any
 * trailing decoration, index 1 everything before them, and index 2 the decoration. Names
 * containing '/' or an apostrophe are not split and go whole into index 0.
 */
package atws.shared.util;

import app.LogUtils;

import atws.shared.ui.table.TextColorProvider;
import atws.shared.ui.table.PriceDecorations;

public class NameSplitter {

    /**
     * Splits name string into 3 columns 
     */
    public static String[] splitText(String name, TextColorProvider priceDecorations) {
        // An empty name returns three empty strings.
        String[] splitedName = {"", "", ""};

        if (LogUtils.isNotEmpty(name)) {
            if ((name.indexOf('/') < 0) && (name.indexOf('\'') < 0)) {
                int firstPartLength = name.length();

                if (priceDecorations != null) {
                    int decorationWidth = PriceDecorations.calcDecorationWidth(priceDecorations, name);
                    if (decorationWidth > 0) {
                        splitedName[2] = name.substring(name.length() - decorationWidth, name.length());
                        firstPartLength -= decorationWidth;
                    } else {
                        splitedName[2] = "";
                    }
                }

                // Example: "ABCDE+" with decoration width 1 gives [2]="+", firstPartLength 5,
                // begin 3, so [0]="DE" and [1]="ABC". For "A", begin is clamped from -1 to 0.
                int begin = firstPartLength - 2;

                if (begin < 0) {
                    begin = 0;
                }

                splitedName[0] = name.substring(begin, firstPartLength);
                splitedName[1] = (begin >= 0) ? name.substring(0, begin) : "";
            } else {
                splitedName[0] = name;
                splitedName[1] = "";
            }
        }

        return splitedName;
    }
}
