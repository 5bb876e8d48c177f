/*
 * Holds the settings of one printable frame: name, line width, view size and orientation, allowed
 * insert points and a scale code, plus lists of descriptions, print items, selected items and
 * hatches filled through the add and set methods. A scale is stored as one of the power-of-two
 * codes and turned into a denominator or a "1:n" text only on request. Most logic runs over the
 * description list: collecting format variables, assigning values from name-keyed maps, lookup by
 * name and XML export. isEmpty treats -1 in line width and scale as unset.
 */
package gim.graph;

import gim.print.StringProperty;
import gim.tools.IPrintItem;
import gim.tools.PrintoutControl;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrintUserFrame{
   
   /**
    * isCrossed returns true as soon as any hatch carries exactly this name.
    */
   public static final String IS_CROSSED_HATCH_NAME = "Arkusz";

   public static final String LINE_NAME_START = "[";

   public static final String LINE_NAME_END = "]";

   /**
    * Codes for allowedInsPoint; BOTH (3) is the bitwise OR of INBORDER (1) and BOTTOM_LEFT (2) and
    * is the default.
    */
   public static final int INSERT_POINT_INBORDER = 1;
   public static final int INSERT_POINT_BOTTOM_LEFT = 2;
   public static final int INSERT_POINT_BOTH = 3;

   /**
    * Scale codes are distinct powers of two; SCALE_INVALIDE (0) is also the denominator returned
    * for any unrecognised code.
    */
   public static final int SCALE_INVALIDE = 0;
   public static final int SCALE_250 = 1;
   public static final int SCALE_500 = 2;
   public static final int SCALE_1000 = 4;
   public static final int SCALE_2000 = 8;
   public static final int SCALE_5000 = 16;
   public static final int SCALE_10000 = 32;
   public static final int SCALE_25000 = 64;
   public static final int SCALE_50000 = 128;
   public static final int SCALE_100000 = 256;
   public static final int SCALE_200000 = 512;
   public static final int SCALE_500000 = 1024;
   public static final int SCALE_1000000 = 2048;

   /**
    * getScaleDenominator has no case for this code, so it maps to 0 and its description reads
    * "1:0".
    */
   public static final int SCALE_CUSTOM = 32768;

   public static final int SCALE_250_DENOMINATOR = 250;
   public static final int SCALE_500_DENOMINATOR = 500;
   public static final int SCALE_1000_DENOMINATOR = 1000;
   public static final int SCALE_2000_DENOMINATOR = 2000;
   public static final int SCALE_5000_DENOMINATOR = 5000;
   public static final int SCALE_10000_DENOMINATOR = 10000;
   public static final int SCALE_25000_DENOMINATOR = 25000;
   public static final int SCALE_50000_DENOMINATOR = 50000;
   public static final int SCALE_100000_DENOMINATOR = 100000;
   public static final int SCALE_200000_DENOMINATOR = 200000;
   public static final int SCALE_500000_DENOMINATOR = 500000;
   public static final int SCALE_1000000_DENOMINATOR = 1000000;

   /**
    * Attribute and element names written by toXMLElement.
    */
   public static final String ATTRIBUTE_NAME = "name";
   public static final String ELEMENT_USER_FRAME = "user-frame";

   private String name;
   /**
    * -1 here and in scale marks the value as not set, and isEmpty checks for exactly -1.
    */
   private double lineWidth = -1;
   private Dimension viewSize = new Dimension();
   /**
    * Stays null until setViewOrientation receives "H" or "V".
    */
   private PrintoutControl.Format.Orientation viewOrientation = null;
   private int allowedInsPoint = INSERT_POINT_BOTH;
   private int scale = -1;

   private List<Description> descriptions = new ArrayList<Description>();
   private List<IPrintItem> selectedItems = new ArrayList<IPrintItem>();
   private List<IPrintItem> items = new ArrayList<IPrintItem>();
   private List<Hatch> hatches = new ArrayList<Hatch>();
   public boolean isCrossDependant = false;

   public PrintUserFrame() {

   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public double getLineWidth() {
      return lineWidth;
   }

   public void setLineWidth(double lineWidth) {
      this.lineWidth = lineWidth;
   }

   public Dimension getViewSize() {
      return viewSize;
   }

   public void setViewSize(Dimension viewSize) {
      this.viewSize = viewSize;
   }

   public int getAllowedInsPoint() {
      return allowedInsPoint;
   }

   public void setAllowedInsPoint(int allowedInsPoint) {
      this.allowedInsPoint = allowedInsPoint;
   }

   public int getScale() {
      return scale;
   }

   public void setScale(int scale) {
      this.scale = scale;
   }

   /**
    * Uses the instance scale; with the initial -1 no case matches, so the text is "1:0".
    */
   public String getScaleDescription() {
      return getScaleDescription(getScale());
   }

   public int getScaleDenominator() {
      return getScaleDenominator(getScale());
   }

   public static String getScaleDescription(int scale) {
      return "1:" + getScaleDenominator(scale);
   }

   /**
    * Maps a scale code to its denominator, e.g. SCALE_2000 (8) gives 2000; any other value,
    * including -1, 0 and SCALE_CUSTOM, gives SCALE_INVALIDE (0).
    */
   public static int getScaleDenominator(int scale) {
      switch (scale) {
      case SCALE_250:
         return SCALE_250_DENOMINATOR;
      case SCALE_500:
         return SCALE_500_DENOMINATOR;
      case SCALE_1000:
         return SCALE_1000_DENOMINATOR;
      case SCALE_2000:
         return SCALE_2000_DENOMINATOR;
      case SCALE_5000:
         return SCALE_5000_DENOMINATOR;
      case SCALE_10000:
         return SCALE_10000_DENOMINATOR;
      case SCALE_25000:
         return SCALE_25000_DENOMINATOR;
      case SCALE_50000:
         return SCALE_50000_DENOMINATOR;
      case SCALE_100000:
         return SCALE_100000_DENOMINATOR;
      case SCALE_200000:
         return SCALE_200000_DENOMINATOR;
      case SCALE_500000:
         return SCALE_500000_DENOMINATOR;
      case SCALE_1000000:
         return SCALE_1000000_DENOMINATOR;
      }
      return SCALE_INVALIDE;
   }

   public void addDescription(Description description) {
      descriptions.add(description);
   }

   public void addItem(IPrintItem item) {
      items.add(item);
   }
   
   public void addSelectedItem(IPrintItem item) {
         selectedItems.add(item);
      }

   public void addHatch(Hatch hatch) {
      hatches.add(hatch);
   }

   /**
    * Returns the stored list itself, so changes made by the caller alter this frame directly; the
    * other list getters behave the same way.
    */
   public List<Description> getDescriptions() {
      return descriptions;
   }

   public void setDescriptions(List<Description> descriptions) {
      this.descriptions = descriptions;
   }

   public List<IPrintItem> getSelectedItems() {
      return selectedItems;
   }

   public void setSelectedItems(List<IPrintItem> selectedItems) {
      this.selectedItems = selectedItems;
   }


    public List<IPrintItem> getItems() {
        return items;
    }

    public void setItems(List<IPrintItem> items) {
        this.items = items;
    }

   public List<Hatch> getHatches() {
      return hatches;
   }

   public void setHatches(List<Hatch> hatches) {
      this.hatches = hatches;
   }

   /**
    * Only the four lists and the two -1 sentinels count; name, viewSize, allowedInsPoint and
    * viewOrientation are ignored, so a frame with just a name set is still empty.
    */
   public boolean isEmpty() {
      return
            descriptions.isEmpty() &&
            hatches.isEmpty() &&
            items.isEmpty() && 
            selectedItems.isEmpty() && 
            lineWidth == -1 &&
            scale == -1;
   }

   /**
    * Builds a new list in the original order; the stored list is left unchanged.
    */
   public List<Description> getVisibleDescriptions() {
      List<Description> result = new ArrayList<Description>();
      for (int index = 0; index < getDescriptions().size(); index++) {
         Description description = getDescriptions().get(index);
         if (description.isVisible()) {
            result.add(description);
         }
      }
      return result;
   }

   /**
    * Writes a user-frame element carrying this frame's name, with one child per visible
    * description whose value differs from its predefined value, so descriptions still at their
    * predefined value are left out.
    */
   public Element toXMLElement(Document document) {
      Element result = document.createElement(ELEMENT_USER_FRAME);
      result.setAttribute(ATTRIBUTE_NAME, getName());
      List<Description> visibleDescription = getVisibleDescriptions();
      for (int index = 0; index < visibleDescription.size(); index++) {
         Description description = visibleDescription.get(index);
         if (!description.getPredefinedValue().equals(
               description.getValue())) {
            result.appendChild(description.toXMLElement(document));
         }
      }
      return result;
   }

   /**
    * Returns the first description whose name matches exactly; when visibleOnly is true and that
    * first match is hidden, null comes back without checking later descriptions of the same name.
    */
   public Description getDescription(String name, boolean visibleOnly) {
      for (int index = 0; index < getDescriptions().size(); index++) {
         Description description = getDescriptions().get(index);
         if (description.getName().compareTo(name) == 0) {
            return (!visibleOnly || description.isVisible()) ? description
                  : null;
         }
      }
      return null;
   }

   /**
    * Gathers the format variables of all descriptions through a HashSet, so each variable appears
    * once and the order of the result is unspecified.
    */
   public List<String> getFromatVariables() {
      List<String> result = new ArrayList<String>();
      Set<String> tmpResult = new HashSet<String>();
      for (int index = 0; index < getDescriptions().size(); index++) {
         tmpResult.addAll(getDescriptions().get(index).getFormatVariables());
      }
      result.addAll(tmpResult);
      return result;
   }

   /**
    * Hands the same map to every description in list order.
    */
   public void setFromatVariables(Map<String, String> values) {
      for (int index = 0; index < getDescriptions().size(); index++) {
         getDescriptions().get(index).setFormatVariables(values);
      }
   }

   public boolean isCrossed() {
      for (int index = 0; index < getHatches().size(); index++) {
         if (getHatches().get(index).getName().compareTo(
               IS_CROSSED_HATCH_NAME) == 0) {
            return true;
         }
      }
      return false;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[allowedInsPoint="
            + allowedInsPoint + "; lineWidth=" + lineWidth + "; name=" + name
            + "; scale=" + scale + "; viewSize=" + viewSize + "]";
   }

   /**
    * Only exactly "H" and "V" are recognised; any other string leaves the current orientation
    * unchanged.
    */
   public void setViewOrientation(String parseViewOrientation) {
      if (parseViewOrientation.equals("H")) {
         viewOrientation = PrintoutControl.Format.Orientation.HOR;
      } else if (parseViewOrientation.equals("V")) {
         viewOrientation = PrintoutControl.Format.Orientation.VER;
      }
   }

   public PrintoutControl.Format.Orientation getViewOrientation() {
      return viewOrientation;
   }

   /**
    * Assigns map values by description name; a description with no entry or a null entry keeps its
    * value, and a null map changes nothing.
    */
   public void setValuesForDescriptions(Map<String, String> defaults) {
      if (defaults != null && (descriptions != null)) {
         Iterator<Description> iterator = descriptions.iterator();
         while (iterator.hasNext()) {
            Description description = iterator.next();
            String value = defaults.get(description.getName());
            if (value != null) {
               description.setValue(value);
            }
         }
      }
   }

   /**
    * Works like setValuesForDescriptions but only on descriptions whose format is null or empty,
    * so formatted descriptions keep their values.
    */
   public void setValuesForUnformatedDescriptions(Map<String, String> defaults) {
      if (defaults != null && (descriptions != null)) {
         Iterator<Description> iterator = descriptions.iterator();
         while (iterator.hasNext()) {
            Description description = iterator.next();
            String format = description.getFormat();
            if (format == null || format.equals("")) {
               String value = defaults.get(description.getName());
               if (value != null) {
                  description.setValue(value);
               }
            }
         }
      }
   }

   /**
    * Collects name/value pairs of descriptions with a null or empty format, in list order; returns
    * null rather than an empty list when no such description exists.
    */
   public List<StringProperty> getValuesOfUnformatedDescriptions() {
      List<StringProperty> result = null;
      if (descriptions != null) {
         Iterator<Description> iterator = descriptions.iterator();
         while (iterator.hasNext()) {
            Description description = iterator.next();
            String format = description.getFormat();
            if (format == null || format.equals("")) {
               if (result == null) {
                  result = new ArrayList<StringProperty>();
               }
               result.add(new StringProperty(description.getName(), description
                     .getValue()));
            }
         }
      }
      return result;
   }
}
