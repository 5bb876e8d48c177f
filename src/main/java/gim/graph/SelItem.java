/*
 * Represents one selected object: its ids, code name and object name, the graphics items that make
 * up its geometry and a boundary that grows as items are added. Instances sort by code name.
 */
package gim.graph;

import gim.core.Boundary;

import java.util.ArrayList;
import java.util.List;

public class SelItem implements Comparable{

   public String selID;
   public Integer selCodeID;

   public String selCodeName;

   public String selObjectName;

   public String extId;

   public List<GraphicsItem> selGeom;
   public Boundary boundary;

   /**
    * codeID must be a decimal integer string, otherwise the Integer constructor throws
    * NumberFormatException; the boundary starts as null.
    */
   public SelItem(String objectID, String codeID, String codeName, String objectName){
      selID = objectID;
      selCodeID = new Integer(codeID);
      selCodeName = codeName;
      selObjectName = objectName;
      selGeom = new ArrayList<GraphicsItem>();
      boundary = null;
   }
   
   public SelItem(String objectID, String codeID, String codeName, String objectName, String extId){
       this(objectID, codeID, codeName, objectName);
       this.extId = extId;
   }
   
   


   /**
    * Recomputes the boundary from selGeom without storing it in the field; returns null when the
    * aggregate still reports itself as extreme.
    */
   public Boundary calcBoundary() {
      Boundary boundary = Boundary.extreme();

      for (int idx = 0; idx < selGeom.size(); idx++) {
         boundary.aggregate(selGeom.get(idx).getBoundary());
      }

      return boundary.isNotExtreme() ? boundary : null;
   }

   public Boundary getBoundary() {
      return boundary;
   }

   public void setBoundary(Boundary boundary) {
      this.boundary = boundary;
   }

   public void addGraphicsItem(GraphicsItem graphicsItem) {
      // Items without a boundary are still added to selGeom but leave the boundary alone; the
      // first boundary is cloned so that later aggregate calls work on the field's own object.
      if (graphicsItem.getBoundary() != null) {
         if (boundary == null)
            boundary = graphicsItem.getBoundary().clone();
         else
            boundary.aggregate(graphicsItem.getBoundary());
      }

      selGeom.add(graphicsItem);
   }

   @Override
   public int compareTo(Object arg) {
      return selCodeName.compareTo(((SelItem) arg).selCodeName);
   }

   @Override
   public String toString() {
      return selCodeName + "(" + selObjectName + ")";
   }
}
