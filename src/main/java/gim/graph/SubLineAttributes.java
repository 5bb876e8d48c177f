/*
 * Parses a text of comma-separated fields into a symbol name, a file name and optional numeric x,
 * y, rotation and scale. The getters return only the defaults until parse has been called.
 */
package gim.graph;

import java.io.Serializable;
import java.util.StringTokenizer;

public class SubLineAttributes implements Serializable{
   private String text;
   private double scale = 1;
   private double x = 0;
   private double y = 0;
   private double rotation = 0;

   public SubLineAttributes(String text) {
      this.text = text;
   }

   public SubLineAttributes parse() {
      String textParsed = text;
      // Drops the first and last characters before splitting, e.g. "(sym,lib,x=2,r=45)" gives
      // symbol "sym", file "lib", x 2 and rotation 45, with scale left at 1.
      textParsed = textParsed.substring(1, textParsed.length() - 1);
      StringTokenizer tokenizer = new StringTokenizer(textParsed, ",");
      // The first two tokens are required; with fewer, nextToken throws NoSuchElementException.
      symbolName = tokenizer.nextToken();
      fileName = tokenizer.nextToken();
      while (tokenizer.hasMoreTokens()) {
         String token = tokenizer.nextToken();
         // Each later token must have the form key=number; keys other than x, y, r and s (in any
         // case) are parsed as numbers but otherwise ignored.
         int equalsIndex = token.indexOf("=");
         String key = token.substring(0, equalsIndex);
         String value = token.substring(equalsIndex + 1, token.length());
         double valueDouble = Double.valueOf(value);
         if (key.equalsIgnoreCase("x")) {
            x = valueDouble;
         } else if (key.equalsIgnoreCase("y")) {
            y = valueDouble;
         } else if (key.equalsIgnoreCase("r")) {
            rotation = valueDouble;
         } else if (key.equalsIgnoreCase("s")) {
            scale = valueDouble;
         }
      }
      return this;
   }

   private String symbolName;
   private String fileName;

   public String getSymbolName() {
      return symbolName;
   }

   public void setSymbolName(String symbolName) {
      this.symbolName = symbolName;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public double getScale() {
      return scale;
   }

   public double getX() {
      return x;
   }

   public double getY() {
      return y;
   }

   public double getRotation() {
      return rotation;
   }
}
