/*
 * Builds a ColorStateList from a color selector XML resource. inflate moves the parser to the
 * first start tag and hands it to parseSelector. parseSelector walks the selector's direct item
 * children and, for each item, resolves its color, applies an optional alpha multiplier and an
 * optional L* tone target, and records one state spec. A color that points at another XML resource
 * is resolved by recursing through inflate. Items are kept in document order in two parallel
 * arrays, and the result is returned once the selector closes or the document ends.
 */
package app.ui.color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import res.ColorStateItemAttrs;
import util.ConnectionTagger;

public abstract class ColorStateListInflater {
   /**
    * Holds one reusable TypedValue per thread, so resolving an item's color reference does not
    * allocate for every item. It is empty on each thread until first use, and the raw ThreadLocal
    * type is why reads need a cast.
    */
   public static final ThreadLocal typedValueCache = new ThreadLocal<>();

   /**
    * Skips parser events until a start tag (2) or the end of the document (1), so a document with
    * no start tag throws. This method does not close the parser, and the parser is left wherever
    * parseSelector stops.
    */
   public static ColorStateList inflate(Resources resources, XmlResourceParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
      AttributeSet attrs = Xml.asAttributeSet(parser);

      int type;
      do {
         type = parser.next();
      } while (type != 2 && type != 1);

      if (type == 2) {
         return parseSelector(resources, parser, attrs, theme);
      } else {
         throw new XmlPullParserException("No start tag found");
      }
   }

   /**
    * The parser must sit on the root start tag; any tag other than selector throws, and the
    * message includes the parser's position.
    */
   public static ColorStateList parseSelector(Resources resources, XmlResourceParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
      String tagName = parser.getName();
      if (!tagName.equals("selector")) {
         StringBuilder message = new StringBuilder();
         message.append(parser.getPositionDescription());
         message.append(": invalid color state list tag ");
         message.append(tagName);
         throw new XmlPullParserException(message.toString());
      } else {
         // Direct children of the selector sit one level below it, and innerDepth marks that level
         // so nested tags and the selector's own end tag can be told apart.
         int innerDepth = parser.getDepth() + 1;
         // Both arrays start with room for 20 items and grow together; count is the number of
         // filled slots.
         int[][] stateSpecs = new int[20][];
         int[] colors = new int[20];
         int count = 0;

         while(true) {
            int type = parser.next();
            // At the end of the document (1), what was collected is returned, copied to exact
            // length, so an empty selector yields empty arrays.
            if (type == 1) {
               int[] colorList = new int[count];
               int[][] stateSpecList = new int[count][];
               System.arraycopy(colors, 0, colorList, 0, count);
               System.arraycopy(stateSpecs, 0, stateSpecList, 0, count);
               return new ColorStateList(stateSpecList, colorList);
            }

            int depth = parser.getDepth();
            // An end tag (3) above the item level is the selector closing, and it ends the list
            // the same way.
            if (depth < innerDepth && type == 3) {
               int[] colorList = new int[count];
               int[][] stateSpecList = new int[count][];
               System.arraycopy(colors, 0, colorList, 0, count);
               System.arraycopy(stateSpecs, 0, stateSpecList, 0, count);
               return new ColorStateList(stateSpecList, colorList);
            }

            // Only item start tags at the child level are read; other tags and their contents are
            // passed over.
            if (type == 2 && depth <= innerDepth && parser.getName().equals("item")) {
               int[] itemAttrs = ColorStateItemAttrs.ATTRS;
               TypedArray array;
               // With a theme, attributes are resolved through it, so theme attribute references
               // in the item resolve; without one, only resource values are read.
               if (theme == null) {
                  array = resources.obtainAttributes(attrs, itemAttrs);
               } else {
                  array = theme.obtainStyledAttributes(attrs, itemAttrs, 0, 0);
               }

               // A value of -1 means the color at index 0 is not a resource reference, so it is
               // read as a literal further down.
               int resourceId = array.getResourceId(0, -1);
               int color;
               if (resourceId != -1) {
                  TypedValue cached = (TypedValue)ColorStateListInflater.typedValueCache.get();
                  TypedValue value = cached;
                  if (cached == null) {
                     value = new TypedValue();
                     ColorStateListInflater.typedValueCache.set(value);
                  }

                  resources.getValue(resourceId, value, true);
                  int valueType = value.type;
                  // Types 28 to 31 are the TypedValue color integer range, which means the
                  // reference resolves to a plain color.
                  if (valueType >= 28 && valueType <= 31) {
                     color = array.getColor(0, -65281);
                  } else {
                     // Any other reference is treated as another color state list XML and inflated
                     // with the same theme, keeping only its default color. Any failure falls back
                     // to reading the attribute as a color, and the nested parser is closed either
                     // way.
                     XmlResourceParser nested = null;
                     try {
                        nested = resources.getXml(resourceId);
                        color = inflate(resources, nested, theme).getDefaultColor();
                     } catch (Exception e) {
                        color = array.getColor(0, -65281);
                     } finally {
                        if (nested != null) {
                           nested.close();
                        }
                     }
                  }
               } else {
                  color = array.getColor(0, -65281);
               }

               float alphaMod;
               // The alpha multiplier comes from index 1 if set, else from index 3, else it is
               // 1.0, which leaves alpha unchanged.
               if (array.hasValue(1)) {
                  alphaMod = array.getFloat(1, 1.0F);
               } else if (array.hasValue(3)) {
                  alphaMod = array.getFloat(3, 1.0F);
               } else {
                  alphaMod = 1.0F;
               }

               float lstar;
               // L* is read from index 2 only on API 31 and later when that index is present;
               // otherwise it comes from index 4. -1 marks it absent, and only values from 0 to
               // 100 count as set further down.
               if (Build.VERSION.SDK_INT >= 31 && array.hasValue(2)) {
                  lstar = array.getFloat(2, -1.0F);
               } else {
                  lstar = array.getFloat(4, -1.0F);
               }

               // Recycled after the last read, so the TypedArray must not be used past this point.
               array.recycle();
               int attributeCount = attrs.getAttributeCount();
               int[] stateSpec = new int[attributeCount];
               int stateCount = 0;

               // Each remaining item attribute becomes one state: its resource id when its boolean
               // value is true, or the negated id when false. For example, an attribute with id N
               // set to false is stored as -N. The four ids tested below are left out.
               for(int index = 0; index < attributeCount; ++index) {
                  int attrId = attrs.getAttributeNameResource(index);
                  if (attrId != 16843173 && attrId != 16843551 && attrId != 2130968622 && attrId != 2130969187) {
                     boolean checked;
                     if (attrs.getAttributeBooleanValue(index, false)) {
                        checked = true;
                     } else {
                        checked = false;
                     }

                     int nextStateCount = stateCount + 1;
                     if (!checked) {
                        attrId = -attrId;
                     }

                     stateSpec[stateCount] = attrId;
                     stateCount = nextStateCount;
                  }
               }

               // The spec was sized for every attribute, and trimming cuts it to the states
               // actually written. An item with no state attributes gets an empty spec, which
               // ColorStateList matches in any state.
               stateSpec = StateSet.trimStateSet(stateSpec, stateCount);
               boolean hasLstar;
               if (lstar >= 0.0F && lstar <= 100.0F) {
                  hasLstar = true;
               } else {
                  hasLstar = false;
               }

               // The color is rewritten only when alpha or tone changes; otherwise the resolved
               // color is stored as is. The new alpha is the old alpha times the multiplier,
               // rounded half up and bounded by clamp to 0..255. For example, alpha 255 with 0.5
               // gives 127.5 + 0.5 = 128.
               if (alphaMod != 1.0F || hasLstar) {
                  int alpha = ConnectionTagger.clamp((int)((float)Color.alpha(color) * alphaMod + 0.5F), 0, 255);
                  if (hasLstar) {
                     // Search CAM16 J and chroma for a color with the requested L* at the original hue
                     toneSearch: {
                        // Near-gray colors (chroma under 1) and targets that round to 0 or 100
                        // skip the search and take a gray of the requested L* directly.
                        Cam16Color cam = Cam16Color.fromColor(color);
                        ViewingConditions conditions = ViewingConditions.DEFAULT;
                        float chromaHigh = cam.chroma;
                        if (chromaHigh < 1.0 || Math.round(lstar) <= 0.0 || Math.round(lstar) >= 100.0) {
                           color = ColorConverter.intFromLstar(lstar);
                           break toneSearch;
                        }

                        float camHue = cam.hue;
                        float hue;
                        // The hue is held within 0..360 for both searches below.
                        if (camHue < 0.0F) {
                           hue = 0.0F;
                        } else {
                           hue = Math.min(360.0F, camHue);
                        }

                        float chromaLow = 0.0F;
                        float chroma = chromaHigh;
                        Cam16Color best = null;
                        boolean firstPass = true;
                        // The outer loop bisects chroma between chromaLow and chromaHigh until
                        // they are within 0.4. The first pass tries the source chroma unchanged
                        // and returns at once on a match; later passes keep the highest chroma
                        // that matched. With source chroma 60, a failed first pass tries 30; a
                        // match at 30 raises chromaLow to 30 and tries 45; a miss at 45 lowers
                        // chromaHigh to 45 and tries 37.5.
                        while (Math.abs(chromaLow - chromaHigh) >= 0.4F) {
                           float bestLstarDiff = 1000.0F;
                           float low = 0.0F;
                           float high = 100.0F;
                           float bestDistance = 1000.0F;
                           Cam16Color candidate = null;
                           // The inner loop bisects J over 0..100 until the range is within 0.01.
                           // It moves low up when the produced L* is below the target and moves
                           // high down otherwise.
                           while (Math.abs(low - high) > 0.01F) {
                              float j = (high - low) / 2.0F + low;
                              int argb = Cam16Color.fromJch(j, chroma, hue).viewed(ViewingConditions.DEFAULT);
                              float red = ColorConverter.linearized(Color.red(argb));
                              float green = ColorConverter.linearized(Color.green(argb));
                              float blue = ColorConverter.linearized(Color.blue(argb));
                              // Y is the relative luminance of the linearized sRGB channels, taken
                              // from the Y row of SRGB_TO_XYZ and scaled to 0..1. It is turned
                              // into L* with the linear segment below the threshold and the
                              // cube-root segment above it.
                              float[] yRow = ColorConverter.SRGB_TO_XYZ[1];
                              float y = (red * yRow[0] + green * yRow[1] + blue * yRow[2]) / 100.0F;
                              float candidateLstar;
                              if (y <= 0.008856452F) {
                                 candidateLstar = y * 903.2963F;
                              } else {
                                 candidateLstar = (float) Math.cbrt(y) * 116.0F - 16.0F;
                              }

                              float lstarDiff = Math.abs(lstar - candidateLstar);
                              // A J whose L* is within 0.2 of the target is accepted only if the
                              // produced color, re-read at the requested hue, lands close. The
                              // distance is 1.41 times the jStar/aStar/bStar Euclidean distance
                              // raised to 0.63, and it must be at most 1. Later accepted values
                              // overwrite earlier ones.
                              if (lstarDiff < 0.2F) {
                                 Cam16Color found = Cam16Color.fromColor(argb);
                                 Cam16Color reference = Cam16Color.fromJch(found.j, found.chroma, hue);
                                 float dJ = found.jStar - reference.jStar;
                                 float dA = found.aStar - reference.aStar;
                                 float dB = found.bStar - reference.bStar;
                                 float distance = (float) (Math.pow(Math.sqrt(dB * dB + (dA * dA + dJ * dJ)), 0.63) * 1.41);
                                 if (distance <= 1.0F) {
                                    bestDistance = distance;
                                    candidate = found;
                                    bestLstarDiff = lstarDiff;
                                 }
                              }

                              // The search stops early only on an exact match in both L* and
                              // distance.
                              if (bestLstarDiff == 0.0F && bestDistance == 0.0F) {
                                 break;
                              }

                              if (candidateLstar < lstar) {
                                 low = j;
                              } else {
                                 high = j;
                              }
                           }

                           if (firstPass) {
                              if (candidate != null) {
                                 color = candidate.viewed(conditions);
                                 break toneSearch;
                              }

                              chroma = (chromaHigh - chromaLow) / 2.0F + chromaLow;
                              firstPass = false;
                           } else {
                              if (candidate == null) {
                                 chromaHigh = chroma;
                              } else {
                                 best = candidate;
                                 chromaLow = chroma;
                              }

                              chroma = (chromaHigh - chromaLow) / 2.0F + chromaLow;
                           }
                        }

                        // No chroma produced a match, so the color falls back to a gray of the
                        // requested L*.
                        if (best == null) {
                           color = ColorConverter.intFromLstar(lstar);
                        } else {
                           color = best.viewed(conditions);
                        }
                     }
                  }

                  // Keeps the RGB bits of the chosen color and puts the new alpha in the top byte.
                  color = 16777215 & color | alpha << 24;
               }

               int newSize;
               // Full arrays grow to 8 when count is 4 or less, otherwise to double count. With
               // the starting size of 20, the first growth comes at count 20 and gives 40.
               if (count + 1 > colors.length) {
                  if (count <= 4) {
                     newSize = 8;
                  } else {
                     newSize = count * 2;
                  }

                  int[] grownColors = new int[newSize];
                  System.arraycopy(colors, 0, grownColors, 0, count);
                  colors = grownColors;
               }

               colors[count] = color;
               int nextCount = count + 1;
               // stateSpecs grows by the same rule, so item i's color and its spec always share
               // index i.
               if (nextCount > stateSpecs.length) {
                  if (count <= 4) {
                     newSize = 8;
                  } else {
                     newSize = count * 2;
                  }

                  int[][] grownSpecs = new int[newSize][];
                  System.arraycopy(stateSpecs, 0, grownSpecs, 0, nextCount - 1);
                  stateSpecs = grownSpecs;
               }

               stateSpecs[count] = stateSpec;
               count = nextCount;
            }
         }
      }
   }
}
