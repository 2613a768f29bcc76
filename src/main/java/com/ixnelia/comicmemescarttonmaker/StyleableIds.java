/*
 * Holds three public static int arrays of attribute ids, grouped as theme, color and layout
 * attributes. The fields are final but the arrays are not, so any caller can change an element in
 * place.
 */
package com.ixnelia.comicmemescarttonmaker;

public final class StyleableIds {
  public static final int[] themeAttrIds = new int[] {
    2130968620,
    2130968655,
    2130968657,
    2130968658,
    2130968673,
    2130968770,
    2130968789,
    2130968860,
    2130969016,
    2130969171,
    2130969290,
    2130969298,
    2130969417
  };

  public static final int[] colorAttrIds = new int[] { 2130968630, 2130968631, 2130968930, 2130968968 };

  public static final int[] layoutAttrIds = new int[] {
    2130968641,
    2130968962,
    2130969009,
    2130969010,
    2130969011,
    2130969012,
    2130969212,
    2130969213,
    2130969214,
    2130969215,
    2130969332,
    2130969333,
    2130969334,
    2130969336,
    2130969472
  };
}
