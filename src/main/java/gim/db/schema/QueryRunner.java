/*
 * Reads a drawing document stored in a SQLite database over one JDBC connection and turns its
 * tables into in-memory graphics items, layers, styles, symbol and hatch definitions, raster and
 * WMS sources, with a few writes done through update. Most geometry loads in two steps: a get
 * method builds items with null points from the item table, then the matching Points method walks
 * the point table sorted by fk_handent_id and orderingNumber and attaches arrays to the same list
 * in one forward merge, so that list must be in ascending handent order. Optional tables are
 * probed with tableExists and yield empty results when absent, while core tables such as MetaInfo,
 * Layer and DocumentProperty are queried directly. The progress fields are shared by all loaders:
 * setProgressBarMax and startProgressBarEvent come first, the item loaders tick the counter, and
 * stopProgressBarEvent closes the bar.
 */
package gim.db.schema;

import com.lowagie.text.pdf.codec.Base64;

import gim.MapaAccess;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.dynamic.MapObjectLayerCookie;
import gim.dynamic.ObjectLayer;
import gim.dynamic.ObjectLayers;
import gim.exception.InvalidPolyFace3D;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.graph.SymbolFile;
import gim.meta.ExtendedMetaInfo;
import gim.meta.GiDocument;
import gim.meta.GiGraphicsBaseLink;
import gim.meta.GraphicsBaseHeader;
import gim.meta.MainMetaInfo;
import gim.raster.RasterItem;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.tools.Toolkit;
import gim.util.ActiveColorsMap;
import gim.util.GraphicsTransaction;
import gim.util.Tools;
import gim.wms.WMSDef;
import gim.wms.dialog.LayerDescription;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Holds no loaded data between calls: each method opens its own statements on the connection given
 * at construction, so every result reflects the database at the moment of the call.
 */
public class QueryRunner {
  
  final static private Logger log = Logger.getLogger(QueryRunner.class.getPackage().getName());
  
  /**
   * Supplied by the caller and shared by every query here; methods create and close their own
   * statements on it, but nothing in this class closes the connection itself.
   */
  private Connection connection;
  /**
   * Rows loaded since the last start; most item loaders add one per row, and the padded-text
   * loaders add two per row.
   */
  private long progrssBarCounter;
  /**
   * Upper bound handed to the progress bar; it is read only inside startProgressBarEvent, so
   * changing it later does not resize a bar already running.
   */
  private long progrssBarMax;
  /**
   * True only when the application accepted the last start request; it gates position updates and
   * the stop call.
   */
  private boolean isProgressBarInitiated = false;
  /**
   * Static, so every instance shares it: the bar position is sent only when the counter is a
   * multiple of this value, e.g. at 10, 20 and 30 with the default of 10, which keeps the UI calls
   * to one per ten rows.
   */
  private static int progressBarIntervalCommunication = 10;

  public QueryRunner(Connection connection) {
    this.connection = connection;
  }
  
  /**
   * Called by the item loaders after each row; the counter always advances, but the bar only hears
   * of it through the interval check in setProgressBarEvent.
   */
  public void incrementProgrssBarCounterEvent() {
    progrssBarCounter++;
    setProgressBarEvent();
  }
  
  /**
   * Called from startProgressBarEvent so that every run counts from zero.
   */
  private void resetProgressBar() {
    progrssBarCounter = 0;
  }
  
  /**
   * Must be called before startProgressBarEvent, because the maximum is passed to the bar only
   * when it opens.
   */
  public void setProgressBarMax(long max) {
    progrssBarMax = max;
  }
  
  /**
   * Opens a bar with range 0 to progrssBarMax and remembers whether the application accepted it;
   * the counter is reset after the start, so the first tick of the new run counts as 1.
   */
  public void startProgressBarEvent(String progressText) {
    isProgressBarInitiated = MapaAccess.getInstance().startProgressBar(0, progrssBarMax, progressText);
    resetProgressBar();
  }
  
  /**
   * Example: with the interval of 10, counter values 10 and 20 reach the bar while 11 to 19 do
   * not; nothing is sent at all when no bar was started.
   */
  public void setProgressBarEvent() {
    if (isProgressBarInitiated && ((progrssBarCounter % progressBarIntervalCommunication) == 0))
      MapaAccess.getInstance().setPositionInProgressBar(progrssBarCounter);
  }
  
  /**
   * Clearing the flag after stopping makes a second stop call do nothing and stops later ticks
   * from sending positions to a closed bar.
   */
  public void stopProgressBarEvent() {
    if (isProgressBarInitiated) {
      MapaAccess.getInstance().stopProgressBar();
      isProgressBarInitiated = false;
    }
  }

  /**
   * Prepares, binds and runs one data-changing statement and returns the number of affected rows;
   * the statement is closed in the finally block whether the update succeeds or fails.
   */
  public int update(String query, Object ... objs) throws SQLException {
    PreparedStatement stmt = null;
    int rows = 0;
    try {
      stmt = connection.prepareStatement(query);
      fillStatement(stmt, objs);
      rows = stmt.executeUpdate();
    }
    catch (SQLException e) {
      // A failure is rethrown as a new SQLException with the same message and the driver exception
      // as its cause; the finally block still closes the statement before the exception leaves.
      throw new SQLException(e.getMessage(), e);
    }
    finally {
      if (stmt != null){
        stmt.close();
      }
    } 
    return rows;
  }
  
  /**
   * Binds values by position, array index i going to JDBC parameter i + 1. A null array binds
   * nothing, fewer values than placeholders leave the rest unbound, and more values than
   * placeholders throw before anything is bound.
   */
  private void fillStatement(PreparedStatement stmt, Object ... params) throws SQLException {
    if (params == null) {
      return;
    }
    ParameterMetaData pmd = null;
    // The parameter metadata supplies both the placeholder count for the length check and the SQL
    // type used when a null has to be bound.
    pmd = stmt.getParameterMetaData();
    // Example: "update DocumentProperty set value = ? where name = 'userName'" has one
    // placeholder, so passing two values throws with the message "Too many parameters: expected 1,
    // was given 2".
    if (pmd.getParameterCount() < params.length) {
      throw new SQLException(
          "Too many parameters: expected "
              + pmd.getParameterCount() 
              + ", was given " + params.length);
    }
    
    for (int i = 0; i < params.length; i++) {
      if (params[i] != null) {
        // setObject leaves the mapping from the value's Java type to an SQL type to the driver.
        stmt.setObject(i + 1, params[i]);
      } 
      else {
        int sqlType = Types.VARCHAR; // we don't know the type VARCHAR is a
                                     // safe bet
        sqlType = pmd.getParameterType(i + 1);
        stmt.setNull(i + 1, sqlType);
      }
    }
  }

  /**
   * Builds one Edge2D per row of the Edge2D table with parent, identifier and points left empty;
   * getEdges2DPoints must run afterwards on this same list to give the edges their vertices. A
   * missing table gives an empty list.
   */
  public List<GraphicsItem.Edge2D> getEdges2D(Layers layers, GiDocument document) throws SQLException {
    List<GraphicsItem.Edge2D> edges2D = new ArrayList<GraphicsItem.Edge2D>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "Edge2D";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        // No order by is given, so the list follows the row order the database returns; the merge
        // in getEdges2DPoints expects that order to be ascending by handent.
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.Edge2D edge = GraphicsItem.Edge2D.create(document,
              rs.getLong("handent"), // handent
              null, // parent
              "", // identifier
              rs.getString("layer"),
              rs.getInt("hierarchy"),
              rs.getInt("color"), 
              rs.getString("lineDef"),
              rs.getDouble("lineWidth"), 
              rs.getDouble("scale"), 
              null, // points
              rs.getDouble("height"),
              rs.getInt("flags") 
              );
          
          edges2D.add(edge);
          // One progress tick per edge, so setProgressBarMax should count each Edge2D row once.
          incrementProgrssBarCounterEvent();
        }
      } finally {
        // The result set is closed before its statement, and both are closed even when a row fails
        // to convert.
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      
    }
    return edges2D;
  }

  /**
   * Merge-join over the sorted point rows and the edge list. Example: edges with handents 5, 7, 9
   * and point rows with ids 5, 5, 7, 9, 9, 9 give edge 5 two points, edge 7 one and edge 9 three,
   * after which the cursor runs out and both loops end.
   */
  public void getEdges2DPoints(List<GraphicsItem.Edge2D> edge2D) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "Edge2DPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        // Sorting by owner id and then orderingNumber keeps each edge's vertices together and in
        // drawing order, which is what allows one forward pass to hand them out.
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        // With an empty point table the first next() is false and no edge is touched, so every
        // edge keeps the points value it got from create.
        if (rsPoints.next()) {
          // The loop stops either at the end of the list or once the cursor is exhausted; edges
          // after that point are not assigned here and keep their points from create.
          for (int i = 0; i < edge2D.size() && !bLastPnt; i++) {
            GraphicsItem.Edge2D edge = edge2D.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            // Consumes consecutive rows for as long as they belong to the current edge; a row with
            // a different id stays under the cursor and is tested against the next edge.
            while (rsPoints.getLong("fk_handent_id") == edge.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"),
                  rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              
              counter++;
              // Advances the cursor: if another row exists the while re-tests its id, otherwise
              // bLastPnt records the end of data and the break leaves the while, which in turn
              // ends the outer for.
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              
              break;
            }
            
            // An edge with no matching rows gets an empty array rather than null. Example: edges
            // 5, 6, 7 and rows 5, 7 give edge 6 an empty array, since row 7 does not match it and
            // stays for edge 7.
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              edge.points = points;
            } else
              edge.points = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }
        
        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }

  /**
   * Same two-step pattern as the straight edges: splines come from EdgeSpline with null points and
   * take their vertices from getEdgesSplinePoints on this same list. Each row adds one progress
   * tick.
   */
  public List<GraphicsItem.EdgeSpline> getEdgesSpline(Layers layers, GiDocument document) throws Exception {
    List<GraphicsItem.EdgeSpline> edgesSpline = new ArrayList<GraphicsItem.EdgeSpline>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "EdgeSpline";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          // Every column of the row goes into one create call; no values are kept in locals,
          // because none are needed beyond construction.
          edgesSpline.add(GraphicsItem.EdgeSpline.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("lineDef"),
                  rs.getDouble("lineWidth"), 
                  rs.getDouble("scale"), 
                  null, // points
                  rs.getDouble("height"),
                  rs.getInt("flags") 
                  )
                  );
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      
    }
    return edgesSpline;
  }

  /**
   * Runs the same sorted merge as getEdges2DPoints over EdgeSplinePoints, so the spline list must
   * be in the same ascending handent order as the point rows; splines with no rows get an empty
   * array.
   */
  public void getEdgesSplinePoints(List<GraphicsItem.EdgeSpline> edgeSpline) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "EdgeSplinePoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < edgeSpline.size() && !bLastPnt; i++) {
            GraphicsItem.EdgeSpline edge = edgeSpline.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            // Rows are taken while their owner id equals this spline's handent; the first
            // non-matching row is left under the cursor for the next spline.
            while (rsPoints.getLong("fk_handent_id") == edge.handent) {
              pointsList.add(
                  new PointExt2D(
                      rsPoints.getDouble("x"), 
                      rsPoints.getDouble("y"),
                      (byte) rsPoints.getDouble("state")
                      ));
              counter++;
              // The assignment inside the condition both advances the cursor and records whether
              // data ran out, so one test serves the while and the outer for.
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              
              break;
            }
            
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              edge.points = points;
            } else
              edge.points = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null)
          rsPoints.close();
        if (stmtPoints != null)
          stmtPoints.close();
      }
    }
  }

  /**
   * Loads filled areas from SolidHatch; unlike edges, create takes no line definition, scale or
   * flags. Outlines arrive later through getSolidHatchesPoints, and each row adds one progress
   * tick.
   */
  public List<GraphicsItem.SolidHatch> getSolidHatches(Layers layers, GiDocument document) throws Exception {
    List<GraphicsItem.SolidHatch> hatches = new ArrayList<GraphicsItem.SolidHatch>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "SolidHatch";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.SolidHatch hatch = GraphicsItem.SolidHatch.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getDouble("lineWidth"), 
                  null, // points
                  rs.getDouble("height")
                  );
          hatches.add(hatch);
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close(); 
      }
      
    }
    return hatches;
  }

  /**
   * Sorted merge of SolidHatchPoints into the hatch list, giving each hatch the outline rows that
   * carry its handent in orderingNumber order.
   */
  public void getSolidHatchesPoints(List<GraphicsItem.SolidHatch> solidHatch) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "SolidHatchPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < solidHatch.size() && !bLastPnt; i++) {
            GraphicsItem.SolidHatch hatch = solidHatch.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            // A hatch whose id never appears under the cursor keeps counter at zero and receives
            // an empty array below.
            while (rsPoints.getLong("fk_handent_id") == hatch.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"),
                  rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              
              counter++;
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              
              break;
            }
            
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              hatch.points = points;
            } else
              hatch.points = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }
        
        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }

  /**
   * Reads pattern hatches from the Hatch2D table, including the hatch definition name, angle and
   * indexForPatternShift; outlines come later from getPatternHatchesPoints. Each row adds one
   * progress tick.
   */
  public List<GraphicsItem.PatternHatch> getPatternHatches(Layers layers, GiDocument document) throws Exception {
    List<GraphicsItem.PatternHatch> hatches = new ArrayList<GraphicsItem.PatternHatch>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "Hatch2D";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.PatternHatch hatch = GraphicsItem.PatternHatch.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("hatchDef"),
                  rs.getDouble("lineWidth"), 
                  rs.getDouble("scale"), 
                  null, // points
                  rs.getDouble("height"),
                  rs.getDouble("angle"), 
                  rs.getInt("indexForPatternShift") 
                  );
          hatches.add(hatch);
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      
    }
    return hatches;
  }

  /**
   * Sorted merge of Hatch2DPoints into the pattern hatch list, assigning each hatch its
   * consecutive rows in orderingNumber order.
   */
  public void getPatternHatchesPoints(List<GraphicsItem.PatternHatch> patternHatch) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "Hatch2DPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < patternHatch.size() && !bLastPnt; i++) {
            GraphicsItem.PatternHatch hatch = patternHatch.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            while (rsPoints.getLong("fk_handent_id") == hatch.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"),
                  rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              
              counter++;
              // When this next() fails the remaining hatches in the list are left unassigned,
              // since the outer loop checks bLastPnt.
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              
              break;
            }
            
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              hatch.points = points;
            } else
              hatch.points = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }
        
        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }
  
  /**
   * Builds a fresh ExtendedMetaInfo for each MetaInfo row and attaches it to the item whose
   * handent equals the row id. Rows with no matching item are dropped. The return value is only
   * the object from the last row read, or null for an empty table.
   */
  public MainMetaInfo getMetaInfo(GraphicsTransaction graphicsTransaction) throws SQLException {
    ExtendedMetaInfo metaInfo = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from MetaInfo");
      while (rs.next()) {
        metaInfo = new ExtendedMetaInfo();
        long handent = rs.getLong("id");
        metaInfo.setObjectId(rs.getString("objectId"));
        metaInfo.setLinkId(rs.getInt("linkId"));
        metaInfo.setAddId(rs.getLong("addId"));
        metaInfo.setSegNumber(rs.getInt("segNumber"));
        // The type is stored as an int and converted through GiType.fromInt.
        metaInfo.setType(MainMetaInfo.GiType.fromInt(rs.getInt("typeOfObject")));
        metaInfo.setCfgId(rs.getLong("cfgId"));
        metaInfo.setIdentifier(rs.getString("identifier"));
        metaInfo.setCounter(rs.getInt("counter"));
        metaInfo.setFlags(rs.getLong("flags"));
        // Only items already present in the transaction can receive meta info, so this has to run
        // after the geometry loaders have filled it.
        GraphicsItem item = graphicsTransaction.find(handent, false);
        if (item != null)
          item.setMetaInfo(metaInfo);
      }
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return metaInfo;
  }

  /**
   * Loads 3D polylines from Edge3D; there is no height column here because each vertex carries its
   * own z. Vertices come from getEdges3DPoints, and each row adds one progress tick.
   */
  public List<GraphicsItem.Edge3D> getEdges3D(Layers layers, GiDocument document) throws SQLException {
    List<GraphicsItem.Edge3D> edges3D= new ArrayList<GraphicsItem.Edge3D>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "Edge3D";
    if (tableExists(tableName)){
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()){
          GraphicsItem.Edge3D edge = 
              GraphicsItem.Edge3D.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("lineDef"),
                  rs.getDouble("lineWidth"), 
                  rs.getDouble("scale"), 
                  null, // points
                  rs.getInt("flags")
                  );
          
          edges3D.add(edge);
          incrementProgrssBarCounterEvent();
        }
      }
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    
    return edges3D;
  }

  /**
   * Sorted merge of Edge3DPoints into the 3D edge list, identical to the 2D merge except that each
   * row also gives a z coordinate.
   */
  public void getEdges3DPoints(List<GraphicsItem.Edge3D> edge3D) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "Edge3DPoints";
    if (tableExists(tableName)){
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()){
          for (int i = 0; i < edge3D.size() && !bLastPnt; i++){
            GraphicsItem.Edge3D edge = edge3D.get(i);
            List<PointExt3D> pointsList = new ArrayList<PointExt3D>();
            int counter = 0;
            // Rows are consumed while they belong to this edge, so the list must follow the
            // ascending fk_handent_id order of the point query.
            while (rsPoints.getLong("fk_handent_id") == edge.handent){
              pointsList.add(new PointExt3D(rsPoints.getDouble("x"),
                  rsPoints.getDouble("y"),
                  rsPoints.getDouble("z"),
                  (byte)rsPoints.getDouble("state")));
              
              counter++;
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              break;
            }
            if (counter > 0){
              PointExt3D[] points = new PointExt3D[counter];
              points = pointsList.toArray(points);
              edge.points = points;
            }
            else
              edge.points = new PointExt3D[0];
          }
        }
      }
      finally {
        if (rsPoints != null)
          rsPoints.close();
        if (stmtPoints != null)
          stmtPoints.close();
      }
    }
  }

  /**
   * Symbols are single insertions with position x, y, h, angle and two scale factors, so they are
   * complete after this call and have no points table. The list is typed as GraphicsItem rather
   * than Symbol.
   */
  public List<GraphicsItem>  getSymbols(Layers layers, GiDocument document) throws SQLException {
    List<GraphicsItem> symbols = new ArrayList<GraphicsItem>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "Symbol";
    if (tableExists(tableName)){
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()){
          GraphicsItem.Symbol symbol =
              GraphicsItem.Symbol.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("symbolDef"),
                  rs.getDouble("x"), 
                  rs.getDouble("y"), 
                  rs.getDouble("h"),
                  rs.getDouble("angle"), 
                  rs.getDouble("scaleX"),
                  rs.getDouble("scaleY")
                  );
          
          // One progress tick per symbol row.
          symbols.add(symbol);
          incrementProgrssBarCounterEvent();
        }
      }
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return symbols;
  }

  /**
   * Rasters are placed by x, y, pixel size, angle, width and height and point at an image through
   * filePath; lineWidth is read as an int here. isAppDrawingRaster is true for any nonzero value,
   * e.g. 2 reads as true.
   */
  public List<RasterItem> getRasters(GiDocument documentData) throws SQLException {
    List<RasterItem> rasters = new ArrayList<RasterItem>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "Raster";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          double x = rs.getDouble("x");
          double y = rs.getDouble("y");
          int width = rs.getInt("width");
          int height = rs.getInt("height");
          String fileName = rs.getString("filePath");
          RasterItem raster = RasterItem.create(
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getInt("lineWidth"), 
                  x, 
                  y, 
                  rs.getDouble("pointSizeInX"), 
                  rs.getDouble("pointSizeInY"),
                  rs.getDouble("angle"),
                  width, 
                  height, 
                  fileName,
                  rs.getInt("transparentColor"),
                  rs.getInt("flag"),
                  rs.getInt("isAppDrawingRaster") != 0);

          // One progress tick per raster row; a missing Raster table gives an empty list.
          rasters.add(raster);
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return rasters;
  }

  /**
   * Always returns a header object; with an empty table its fields keep their constructor
   * defaults, and with several rows each later row overwrites the earlier one.
   */
  public GraphicsBaseHeader getHeader() throws SQLException {
    GraphicsBaseHeader header = new GraphicsBaseHeader();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from GraphicsBaseHeader");
      while (rs.next()) {
        header.cSName = rs.getString("cSName");
        header.curLinkID = rs.getInt("curLinkID");
        header.description = rs.getString("description");
        // Stored flags count as true only when greater than zero: 1 gives true, while 0 and
        // negative values give false; the same rule holds for every boolean below.
        header.drawGraphPnt = rs.getInt("drawGraphPnt") > 0;
        header.drawOrigVert = rs.getInt("drawOrigVert") > 0;
        header.fileVer = rs.getInt("fileVer");
        header.frameIdent = rs.getString("frameIdent");
        header.frameIsRotated = rs.getInt("frameIsRotated") > 0;
        header.frameLinkID = rs.getInt("frameLinkID");
        header.frameRotation = rs.getDouble("frameRotation");
        header.frameSection = rs.getInt("frameSection") > 0;
        header.mapSymbGraphic = rs.getInt("mapSymbGraphic") > 0;
        header.mapTrueColors = rs.getInt("mapTrueColors") > 0;
        header.noGiItem = rs.getLong("noGiItem");
        header.scale = rs.getInt("scale");
        header.transpDesc = rs.getInt("transpDesc") > 0;
      }
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return header;
  }
  
  /**
   * Decodes a Base64 text value from the DocumentProperty row named printScreenImage and reads it
   * as an image with ImageIO. Returns null when no such row exists; ImageIO.read itself returns
   * null when no installed reader accepts the bytes.
   */
  public BufferedImage getLastScreenShot() throws Exception {
    BufferedImage image = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from DocumentProperty where name = 'printScreenImage'");
      while (rs.next()) {
        // If several rows share that name, every one is decoded and the image from the last row is
        // the one returned.
        byte bytes[] = Base64.decode(rs.getString("value"));
        if (bytes != null) {
          InputStream in = new ByteArrayInputStream(bytes);
          image = ImageIO.read(in);
        }
      }
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return image;
  }

  /**
   * One GiGraphicsBaseLink per row, with fields copied column for column; this table is queried
   * directly, without an existence check.
   */
  public List<GiGraphicsBaseLink> getLinks() throws SQLException {
    List<GiGraphicsBaseLink> links = new ArrayList<GiGraphicsBaseLink>();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from GiGraphicsBaseLink");
      while (rs.next()) {
        GiGraphicsBaseLink link = new GiGraphicsBaseLink();
        link.id = rs.getInt("id");
        link.changeIdent = rs.getString("changeIdent");
        link.configName = rs.getString("configName");
        link.frameIdent = rs.getString("frameIdent");
        link.frameRotation = rs.getDouble("frameRotation");
        link.identKERG = rs.getLong("identKERG");
        link.linkName = rs.getString("linkName");
        link.systematics = rs.getString("systematics");
        links.add(link);
      }
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return links;
  }
  

  /**
   * Builds a glyph factory per FontStyle row from the font name, style and name; the height is not
   * a constructor argument, so it is set right after construction.
   */
  public List<GlyphFactory> getFonts() throws SQLException {
    List<GlyphFactory> fontsList = new ArrayList<GlyphFactory>();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from FontStyle");
      while (rs.next()){
        GlyphFactory font = new GlyphFactory(
            rs.getString("fontName"), 
            rs.getInt("style"),
            rs.getString("name")
            );
        
        font.setFontHeight(rs.getDouble("fontHeight"));
        fontsList.add(font);
      }
    }
    finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return fontsList;
  }

  /**
   * Builds the drawing layers: the stored color goes through fixAlphaWithColor, and the lineDef
   * column holds a name that is resolved through the bag's graphics definitions, so the result
   * depends on which definitions the bag already holds.
   */
  public Layers getLayers(MapObjectBag mapObjectBag) throws SQLException {
    Layers layers= new Layers();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from Layer");
      while (rs.next()){
        Layer layer = new Layer();
        layer.color = GraphicsItem.fixAlphaWithColor(rs.getInt("color"));
        layer.description = rs.getString("description");
        layer.name = rs.getString("name");
        layer.state = rs.getInt("state");
        layer.width = rs.getDouble("width");
        layer.zoom = rs.getInt("zoom");
        // Whatever getLineDef returns for the stored name is kept on the layer.
        layer.lineDef = mapObjectBag.getGraphicsDef().getLineDef(rs.getString("lineDef"));

        layers.add(layer);
      }
    }
    finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return layers;
  }

  /**
   * Applies every DocumentProperty row to the document, the layers and the map bag, then sets the
   * initial transform and view from the stored extent and returns the defaultSymbol value, or the
   * empty string when that row is missing.
   */
  public String loadDocumentTableData(GiDocument document, Layers layers) throws Exception {
    Statement stmt = null;
    ResultSet rs = null;
    String symbol = "";
    int flags = 0;
    // Starts from the bag's handle width and is replaced only when a cursorSelHalfSize row exists;
    // the starting value is not copied to the tag stack.
    int cursorSize = document.mapObjectBag.handlePixelWidth;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from DocumentProperty");
      // Collects xMin, xMax, yMin and yMax from four separate rows; any that are missing keep the
      // FlaggedBoundary defaults.
      FlaggedBoundary boundary = new FlaggedBoundary();
      while (rs.next()){
        String name = rs.getString("name");
        // Keys are matched with case-sensitive equals and a null name throws. Numeric values are
        // parsed from text, e.g. "12" becomes 12, and text that is not a number throws
        // NumberFormatException, which ends the load after the finally block closes the result
        // set.
        if (name.equals("version"))
          document.setVersion(new Integer(rs.getString("value")));
        else if (name.equals("userName"))
          document.setUserName(rs.getString("value"));
        else if (name.equals("currentLayer"))
          layers.setCurrent(rs.getString("value"));
        else if (name.equals("defaultLayer"))
          layers.setDefault(rs.getString("value"));
        else if (name.equals("xMin"))
          boundary.xMin = new Double(rs.getString("value"));
        else if (name.equals("xMax"))
          boundary.xMax = new Double(rs.getString("value"));
        else if (name.equals("yMin"))
          boundary.yMin = new Double(rs.getString("value"));
        else if (name.equals("yMax"))
          boundary.yMax = new Double(rs.getString("value"));
        else if (name.equals("defaultSymbol"))
          symbol = rs.getString("value");
        else if (name.equals("cursorSelHalfSize")){
          // The half size is kept in the local as well and copied into the tag stack control at
          // once.
          cursorSize = new Integer(rs.getString("value"));
          document.getTagStackControl().cursorSelectionHalfSize = cursorSize;
        }
        else if (name.equals("srs"))
          document.setSRS(rs.getString("value"));
        else if  (name.equals("backColor"))
          document.setBackgroundColor(new Integer(rs.getString("value")));
        else if (name.equals("flags"))
          flags = new Integer(rs.getString("value"));
        else if (name.equals("primitivesCount"))
          document.setPrimitivesCount(new Long(rs.getString("value")));
        else if (name.equals("highlightThick"))
          document.mapObjectBag.highlightThickness = Math.abs(new Float(rs.getString("value")).floatValue());
        else if (name.equals("highlightColor"))
          document.mapObjectBag.highlightColor = new Color(new Integer(rs.getString("value")).intValue(), true);
        else if (name.equals("ghostColor"))
          document.mapObjectBag.ghostColor = new Color(new Integer(rs.getString("value")).intValue());
        else if (name.equals("fetcherOn")){
          String v =  rs.getString("value");
          // True only for the exact text "1"; values such as "true" or "01" read as false, and the
          // same holds for the other switches below.
          document.isDynamicFetcherOn = v.equals("1");
        }
        else if (name.equals("objectsAutoGenerationStatus")){
          String v =  rs.getString("value");
          // Unlike the on/off switches, this status is parsed as an integer.
          document.objectsAutoGenerationStatus = new Integer(v);
        }
        else if (name.equals("rasterQualityDrawing")){
          String v = rs.getString("value");
          // Uses the same exact "1" test as the other switches.
          document.mapObjectBag.rasterQualityDrawing = v.equals("1");
        }
        else if (name.equals("drawOutlineGlyphs")){
          String v = rs.getString("value");
          // Another exact "1" switch, written straight onto the map bag.
          document.mapObjectBag.drawOutlineGlyphs = v.equals("1");
        }
        else if (name.equals("ortoOn")){
          String v = rs.getString("value");
          // Same switch rule, kept on the map bag.
          document.mapObjectBag.isOrtoOn = v.equals("1");
        }
      }
      // The flags row is a bit set: bit 0 turns on nice rendering hints and bit 1 turns on painted
      // line widths. Example: 3 turns on both, 2 only line widths, and a missing row leaves 0 so
      // both stay off.
      document.mapObjectBag.setNiceRenderingHints((flags & 1) != 0);
      document.mapObjectBag.isLineWidthPainted =  (flags & 2) != 0;
      // Done after the loop, so the four extent rows can appear in any order; the transform uses
      // whatever values the boundary holds at that point.
      document.mapObjectBag.coordinateSystem.calcInitTransform(
              boundary.xMin, boundary.xMax, 
              boundary.yMin, boundary.yMax);
      // The view is fitted to the same boundary that set up the coordinate transform.
      document.mapEventAdapter.setViewToBoundary(boundary, false);
    }
    finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return symbol;
  }

  /**
   * Reads only the value column for userName; with several rows the last one wins, and with none
   * the empty string is returned.
   */
  public String getUser() throws SQLException {
    String userName = "";
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select value from DocumentProperty where name = 'userName'");
      while (rs.next()){
        userName = rs.getString("value");
      }
    }
    finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return userName;
  }

  /**
   * Linear texts are placed by x, y and angle, so they are complete after this call and have no
   * points table; one progress tick per row.
   */
  public List<GraphicsItem.Text.Linear> getTextsLinear(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Linear> linears = new ArrayList<GraphicsItem.Text.Linear>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextLinear";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.Text.Linear linear = 
              GraphicsItem.Text.Linear.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"), 
                  rs.getDouble("x"), 
                  rs.getDouble("y"), 
                  rs.getDouble("angle")
                  );
          
          linears.add(linear);
          incrementProgrssBarCounterEvent();
        }
      } 
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return linears;
  }

  /**
   * Padded linear texts carry padHierarchy and padHandent beyond a plain linear text. Each row
   * adds two progress ticks, so the progress maximum has to count these rows twice for the bar to
   * reach its end.
   */
  public List<GraphicsItem.Text.Linear.Padded> getTextsLinearPadded(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Linear.Padded> linearsPadded = new ArrayList<GraphicsItem.Text.Linear.Padded>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextLinearPadded";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          int padHierarchy = rs.getInt("padHierarchy");
          
          GraphicsItem.Text.Linear.Padded linearPadded = 
              GraphicsItem.Text.Linear.Padded.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"), 
                  rs.getDouble("x"), 
                  rs.getDouble("y"), 
                  rs.getDouble("angle"),
                  padHierarchy, 
                  rs.getLong("padHandent")
                  );
          
          // Added before the two ticks, so the list already holds the item if ticking fails.
          linearsPadded.add(linearPadded);
          incrementProgrssBarCounterEvent();
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return linearsPadded;
  }

  /**
   * Same as the padded linear texts with rx and ry added; each row also adds two progress ticks.
   */
  public List<GraphicsItem.Text.Linear.Referenced.Padded> getTextsLinearReferencedPadded(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Linear.Referenced.Padded> linearsReferencedPadded = new ArrayList<GraphicsItem.Text.Linear.Referenced.Padded>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextLinearReferencedPadded";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          int padHierarchy = rs.getInt("padHierarchy");
          GraphicsItem.Text.Linear.Referenced.Padded linearReferencedPadded = 
              GraphicsItem.Text.Linear.Referenced.Padded.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"), 
                  rs.getDouble("x"), 
                  rs.getDouble("y"), 
                  rs.getDouble("angle"),
                  rs.getDouble("rx"), 
                  rs.getDouble("ry"), 
                  padHierarchy, 
                  rs.getLong("padHandent")
                  );

          linearsReferencedPadded.add(linearReferencedPadded);
          incrementProgrssBarCounterEvent();
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return linearsReferencedPadded;
  }

  /**
   * Linear texts with rx and ry but no pad; complete after this call, with one progress tick per
   * row.
   */
  public List<GraphicsItem.Text.Linear.Referenced> getTextsLinearReferenced(GiDocument document) throws Exception{
    List<GraphicsItem.Text.Linear.Referenced> linearsReferenced = new ArrayList<GraphicsItem.Text.Linear.Referenced>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextLinearReferenced";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.Text.Linear.Referenced linearReferenced =
              GraphicsItem.Text.Linear.Referenced.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"), 
                  rs.getDouble("x"), 
                  rs.getDouble("y"), 
                  rs.getDouble("angle"), 
                  rs.getDouble("rx"), 
                  rs.getDouble("ry")
                  );

          linearsReferenced.add(linearReferenced);
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return linearsReferenced;
  }

  /**
   * Curved referenced texts are built with null vertices and filled by
   * getTextsCurvedReferencedPoints; this loader adds no progress tick, so the progress maximum
   * should leave these rows out.
   */
  public List<GraphicsItem.Text.Curved.Referenced> getTextsCurvedReferenced(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Curved.Referenced> curvesReferenced = new ArrayList<GraphicsItem.Text.Curved.Referenced>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextCurvedReferenced";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.Text.Curved.Referenced curveReferenced =
              GraphicsItem.Text.Curved.Referenced.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"),
                  null, 
                  rs.getDouble("rx"), 
                  rs.getDouble("ry") 
                  );

          curvesReferenced.add(curveReferenced);
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return curvesReferenced;
  }

  /**
   * Sorted merge of TextCurvedReferencedPoints into the text list, writing each text's verts field
   * rather than points.
   */
  public void getTextsCurvedReferencedPoints(List<GraphicsItem.Text.Curved.Referenced> textsCurvedReferenced) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "TextCurvedReferencedPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < textsCurvedReferenced.size() && !bLastPnt; i++) {
            GraphicsItem.Text.Curved.Referenced text = textsCurvedReferenced.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            // Rows are taken while their owner id equals this text's handent; a non-matching row
            // waits under the cursor for the next text.
            while (rsPoints.getLong("fk_handent_id") == text.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"), rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              counter++;
              if (!(bLastPnt = !rsPoints.next())) {
                continue;
              }
              break;
            }
            // Texts with no point rows receive an empty array, so verts is not left null for any
            // text the loop reaches.
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              text.verts = points;
            } else
              text.verts = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }

        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }

  /**
   * Curved texts are created with null vertices, which getTextsCurvedPoints fills later; one
   * progress tick per row.
   */
  public List<GraphicsItem.Text.Curved> getTextsCurved(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Curved> curves = new ArrayList<GraphicsItem.Text.Curved>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextCurved";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          GraphicsItem.Text.Curved curve =
              GraphicsItem.Text.Curved.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"),
                  null
                  );

          curves.add(curve);
          incrementProgrssBarCounterEvent();

        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return curves;
  }

  /**
   * Sorted merge of TextCurvedPoints into the curved text list, assigning each text's verts in
   * orderingNumber order.
   */
  public void getTextsCurvedPoints(List<GraphicsItem.Text.Curved> textsCurved) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "TextCurvedPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < textsCurved.size() && !bLastPnt; i++) {
            GraphicsItem.Text.Curved text = textsCurved.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            while (rsPoints.getLong("fk_handent_id") == text.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"), rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              counter++;
              // The cursor advance and the end-of-data test share one condition, as in the other
              // merges.
              if (!(bLastPnt = !rsPoints.next())) {
                continue;
              }
              break;
            }
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              text.verts = points;
            } else
              text.verts = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }

        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }

  /**
   * Padded curved texts, with vertices filled later by getTextsCurvedPaddedPoints; each row adds
   * two progress ticks.
   */
  public List<GraphicsItem.Text.Curved.Padded> getTextsCurvedPadded(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Curved.Padded> curves = new ArrayList<GraphicsItem.Text.Curved.Padded>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextCurvedPadded";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          int padHierarchy = rs.getInt("padHierarchy");
          GraphicsItem.Text.Curved.Padded curvePadded =
              GraphicsItem.Text.Curved.Padded.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"),
                  null,
                  padHierarchy, 
                  rs.getLong("padHandent")
                  );

          curves.add(curvePadded);
          incrementProgrssBarCounterEvent();
          incrementProgrssBarCounterEvent();
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return curves;
  }

  /**
   * Sorted merge of TextCurvedPaddedPoints into the padded curved text list, writing verts.
   */
  public void getTextsCurvedPaddedPoints(List<GraphicsItem.Text.Curved.Padded> textsCurvedPadded) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "TextCurvedPaddedPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < textsCurvedPadded.size() && !bLastPnt; i++) {
            GraphicsItem.Text.Curved.Padded text = textsCurvedPadded.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            while (rsPoints.getLong("fk_handent_id") == text.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"), rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              counter++;
              if (!(bLastPnt = !rsPoints.next())) {
                continue;
              }
              break;
            }
            // The counter equals the list size here, so the array is allocated at exactly the
            // right length.
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              text.verts = points;
            } else
              text.verts = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }

        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }

  /**
   * Referenced padded curved texts, with vertices filled later by
   * getTextsCurvedReferencedPaddedPoints; this loader adds no progress tick.
   */
  public List<GraphicsItem.Text.Curved.Referenced.Padded> getTextsCurvedReferencedPadded(GiDocument document) throws Exception {
    List<GraphicsItem.Text.Curved.Referenced.Padded> curvesReferencedPadded = new ArrayList<GraphicsItem.Text.Curved.Referenced.Padded>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "TextCurvedReferencedPadded";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          int padHierarchy = rs.getInt("padHierarchy");
          GraphicsItem.Text.Curved.Referenced.Padded curveReferencedPadded =
              GraphicsItem.Text.Curved.Referenced.Padded.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  rs.getString("layer"),
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getString("config"),
                  rs.getString("fontStyleName"), 
                  rs.getString("content"), 
                  rs.getInt("alignment"),
                  rs.getDouble("height"),
                  null,
                  rs.getDouble("rx"), 
                  rs.getDouble("ry"), 
                  padHierarchy
                  );

          curvesReferencedPadded.add(curveReferencedPadded);
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return curvesReferencedPadded;
  }

  /**
   * Sorted merge of TextCurvedReferencedPaddedPoints into the text list, writing verts.
   */
  public void getTextsCurvedReferencedPaddedPoints(List<GraphicsItem.Text.Curved.Referenced.Padded> textsCurvedReferencedPadded) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "TextCurvedReferencedPaddedPoints";
    if (tableExists(tableName)) {
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()) {
          for (int i = 0; i < textsCurvedReferencedPadded.size() && !bLastPnt; i++) {
            GraphicsItem.Text.Curved.Referenced.Padded text = textsCurvedReferencedPadded.get(i);
            List<PointExt2D> pointsList = new ArrayList<PointExt2D>();
            int counter = 0;
            // Owner ids are compared as longs against the text's handent, one row at a time.
            while (rsPoints.getLong("fk_handent_id") == text.handent) {
              pointsList.add(new PointExt2D(rsPoints.getDouble("x"), rsPoints.getDouble("y"),
                  (byte)rsPoints.getDouble("state")));
              counter++;
              if (!(bLastPnt = !rsPoints.next())) {
                continue;
              }
              break;
            }
            if (counter > 0) {
              PointExt2D[] points = new PointExt2D[counter];
              points = pointsList.toArray(points);
              text.verts = points;
            } else
              text.verts = new PointExt2D[0];
          }
        }
      } finally {
        if (rsPoints != null) {
          rsPoints.close();
        }

        if (stmtPoints != null) {
          stmtPoints.close();
        }
      }
    }
  }

  /**
   * Changes only an existing userName row: when none exists, update affects zero rows, nothing is
   * inserted, and the returned count is discarded.
   */
  public void saveUserName(String userName) throws SQLException {
    update("update DocumentProperty set value = ? where name = 'userName'", userName);
  }

  /**
   * Builds polyface meshes with both points and indexes left null; getPolyFaces3DPoints and
   * getPolyFaces3DIndexes each run their own pass over this same list. The edge and hatch
   * visibility flags are true only for the exact value 1.
   */
  public List<GraphicsItem.PolyFace3D> getPolyFaces3D(Layers layers, GiDocument document) throws InvalidPolyFace3D, SQLException {
    List<GraphicsItem.PolyFace3D> polies3D= new ArrayList<GraphicsItem.PolyFace3D>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "PolyFace3D";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()){
          GraphicsItem.PolyFace3D poly =
              GraphicsItem.PolyFace3D.create(
                  document,
                  rs.getLong("handent"), // handent
                  null, // parent
                  "", // identifier
                  rs.getString("layer"), 
                  rs.getInt("hierarchy"),
                  rs.getInt("color"), 
                  rs.getInt("hatchColor"), 
                  rs.getDouble("lineWidth"), 
                  rs.getInt("kind"),
                  rs.getInt("edgeVisible") == 1, 
                  rs.getInt("hatchVisible") == 1,
                  null, 
                  null
                  );

          // One progress tick per mesh row.
          polies3D.add(poly);
          incrementProgrssBarCounterEvent();
        }
      }
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return polies3D;
  }

  /**
   * Sorted merge of PolyFace3DPoints into the mesh list, giving each mesh its 3D vertices in
   * orderingNumber order.
   */
  public void getPolyFaces3DPoints(List<GraphicsItem.PolyFace3D> polyFaces) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "PolyFace3DPoints";
    if (tableExists(tableName)){
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()){
          for (int i = 0; i < polyFaces.size() && !bLastPnt; i++){
            GraphicsItem.PolyFace3D poly = polyFaces.get(i);
            List<PointExt3D> pointsList = new ArrayList<PointExt3D>();
            int counter = 0;
            // Consumes the rows of the current mesh; the list must be in the ascending handent
            // order of the point query for the ids to line up.
            while (rsPoints.getLong("fk_handent_id") == poly.handent){
              pointsList.add(new PointExt3D(rsPoints.getDouble("x"),
                  rsPoints.getDouble("y"),
                  rsPoints.getDouble("z"),
                  (byte)rsPoints.getDouble("state")));
              
              counter++;
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              break;
            }
            if (counter > 0){
              PointExt3D[] points = new PointExt3D[counter];
              points = pointsList.toArray(points);
              poly.points = points;
            }
            else
              poly.points = new PointExt3D[0];
          }
        }
      }
      finally {
        if (rsPoints != null)
          rsPoints.close();
        if (stmtPoints != null)
          stmtPoints.close();
      }
    }
  }
  
  /**
   * Same sorted merge over PolyFace3DIndexes, but each row gives a single integer from the value
   * column, and the result is stored as a boxed Integer array.
   */
  public void getPolyFaces3DIndexes(List<GraphicsItem.PolyFace3D> polyFaces) throws SQLException {
    Statement stmtPoints = null;
    ResultSet rsPoints = null;
    String tableName = "PolyFace3DIndexes";
    if (tableExists(tableName)){
      try {
        boolean bLastPnt = false;
        stmtPoints = connection.createStatement();
        rsPoints = stmtPoints.executeQuery("select * from " + tableName + " order by fk_handent_id, orderingNumber");
        if (rsPoints.next()){
          for (int i = 0; i < polyFaces.size() && !bLastPnt; i++){
            GraphicsItem.PolyFace3D poly = polyFaces.get(i);
            List<Integer> pointsList = new ArrayList<Integer>();
            int counter = 0;
            while (rsPoints.getLong("fk_handent_id") == poly.handent){
              pointsList.add(rsPoints.getInt("value"));
              
              counter++;
              if (!(bLastPnt = !rsPoints.next()))
                continue;
              break;
            }
            // Meshes without index rows get an empty array, while meshes past the point where the
            // cursor ran out are not assigned.
            if (counter > 0){
              Integer[] points = new Integer[counter];
              points = pointsList.toArray(points);
              poly.indexes = points;
            }
            else
              poly.indexes = new Integer[0];
          }
        }
      }
      finally {
        if (rsPoints != null)
          rsPoints.close();
        if (stmtPoints != null)
          stmtPoints.close();
      }
    }
  }
  
  /**
   * Checks SQLite's catalog table sqlite_master for an entry with exactly this name; that catalog
   * lists tables as well as indexes, views and triggers, so any object with the name counts as
   * existing.
   */
  private boolean tableExists(String tableName) throws SQLException {
    boolean doExists = false;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery("select * from sqlite_master where name = '" + tableName + "'");
      if (rs.next())
        doExists = true;
    } 
    finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
    }
    return doExists;
  }

  /**
   * Reads only the header fields of each symbol definition (id, name, boundaries, maximum size);
   * fillSymbolStruct has to be called afterwards on this list to add texts, lines and hatches.
   */
  public List<SymbolFile> getSymbolsStruct(GiDocument documentData) throws SQLException {
    List<SymbolFile> symbols = new ArrayList<SymbolFile>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "SymbolStructure";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          SymbolFile symbol = new SymbolFile(rs.getLong("id"));
          symbol.setBottomBoundary(rs.getInt("bottomBoundary"));
          symbol.setLeftBoundary(rs.getInt("leftBoundary"));
          symbol.setName(rs.getString("name"));
          symbol.setMaximalSize(rs.getInt("maxSize"));
          symbol.setRightBoundary(rs.getInt("rightBoundary"));
          symbol.setTopBoundary(rs.getInt("topBoundary"));
          symbols.add(symbol);
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return symbols;
  }
  
  /**
   * For each symbol, runs queries filtered by its id for texts, lines with their points, and
   * hatches with their rings and ring points. Example: a symbol with 2 lines and 1 hatch of 3
   * rings needs 9 data queries plus 3 existence checks.
   */
  public void fillSymbolStruct(List<SymbolFile> symbolsStruct) throws SQLException {
    for (int i = 0; i < symbolsStruct.size(); i++) {
      SymbolFile symbol = symbolsStruct.get(i);
      
      String tableNameText = "SymbolText";
      if (tableExists(tableNameText)) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
          stmt = connection.createStatement();
          // The symbol id is joined into the SQL text as a number.
          rs = stmt.executeQuery("select * from " + tableNameText + " where fk_symbol_struct_id = " + symbol.getId());
          while (rs.next()) {
            // Text, Vertex, LineElement and HatchParsed are inner classes created through the
            // symbol instance, so every part is bound to the symbol that owns it.
            SymbolFile.Text text = symbol.new Text(rs.getLong("id"));
            text.setAngle((float)rs.getDouble("angle"));
            text.setContent(rs.getString("content"));
            // Colors pass through the same fixAlphaWithColor step that layers use.
            text.setColor(GraphicsItem.fixAlphaWithColor(rs.getInt("color")));
            text.setFontName(rs.getString("fontName"));
            text.setPosition(symbol.new Vertex(
                rs.getDouble("x"), 
                rs.getDouble("y")));
            
            text.setHeight((float)rs.getDouble("height"));
            // Justification and style are stored as ints and narrowed to bytes.
            text.setJustification((byte)rs.getInt("justification"));
            text.setStyle((byte)rs.getInt("style"));
            symbol.addText(text);
          }
        } 
        finally {
          if (rs != null)
            rs.close();
          if (stmt != null)
            stmt.close();
        }
      }

      String tableNameLine = "SymbolLine";
      if (tableExists(tableNameLine)) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
          stmt = connection.createStatement();
          rs = stmt.executeQuery("select * from " + tableNameLine + " where fk_symbol_struct_id = " + symbol.getId());
          while (rs.next()) {
            SymbolFile.LineElement line = symbol.new LineElement(rs.getLong("id"));
            line.setColor(GraphicsItem.fixAlphaWithColor(rs.getInt("color")));
            // The stored width is a double truncated to an int, e.g. 1.9 becomes 1.
            line.setLineWidth((int)rs.getDouble("width"));
            symbol.addLineElement(line);
          }
        } 
        finally {
          if (rs != null)
            rs.close();
          if (stmt != null)
            stmt.close();
        }
        
        // Runs only after the line list for this symbol is complete. SymbolLinePoints is not
        // checked with tableExists, so it is queried only when SymbolLine exists and holds lines
        // for this symbol.
        for (int j = 0; j < symbol.getLineElements().size(); j++) {
          SymbolFile.LineElement line = symbol.getLineElements().get(j);
          String tableNameLinePoint = "SymbolLinePoints";
          try {
            // These assignments reuse the block's stmt and rs, already closed above, so each
            // per-line query goes through the same finally pattern.
            stmt = connection.createStatement();
            // orderingNumber keeps the vertices in drawing order for each line.
            rs = stmt.executeQuery("select * from " + tableNameLinePoint + " where fk_symbol_line_id = " + line.getId() + " order by orderingNumber");
            while (rs.next()) {
              SymbolFile.Vertex linePoint = symbol.new Vertex();
              linePoint.setX(rs.getDouble("x"));
              linePoint.setY(rs.getDouble("y"));
              line.addVertex(linePoint);
            }
          } 
          finally {
            if (rs != null)
              rs.close();
            if (stmt != null)
              stmt.close();
          }
        }
      }

      String tableNameHatch = "SymbolHatch";
      if (tableExists(tableNameHatch)){
        Statement stmt = null;
        ResultSet rs = null;
        try {
          stmt = connection.createStatement();
          rs = stmt.executeQuery("select * from " + tableNameHatch + " where fk_symbol_struct_id = " + symbol.getId());
          while (rs.next()){
            SymbolFile.HatchParsed hatch =
                symbol.new HatchParsed(rs.getLong("id"));
            hatch.setColor(GraphicsItem.fixAlphaWithColor(rs.getInt("color")));
            symbol.addHatch(hatch);
          }
        } 
        finally {
          if (rs != null)
            rs.close();
          if (stmt != null)
            stmt.close();
        }
        
        // Rings are loaded in their own pass over all hatches, and ring points in a third pass
        // below, so each level is complete before its children are queried.
        for (int j = 0; j < symbol.getHatches().size(); j++) {
          SymbolFile.HatchParsed hatch = symbol.getHatches().get(j);
          String tableNameHatchRing = "SymbolHatchRing";
          try {
            stmt = connection.createStatement();
            // The ring query has no order by, so rings follow the row order the database returns.
            rs = stmt.executeQuery("select * from " + tableNameHatchRing + " where fk_symbol_hatch_id = " + hatch.getId());
            while (rs.next()) {
              SymbolFile.HatchParsed.Ring ring = hatch.new Ring(rs.getLong("id"));
              hatch.addRing(ring);
            }
          } 
          finally {
            if (rs != null)
              rs.close();
            if (stmt != null)
              stmt.close();
          }
        }

        // Ring points are queried once per ring and sorted by orderingNumber;
        // SymbolHatchRingPoints is not checked for existence either.
        for (int j = 0; j < symbol.getHatches().size(); j++) {
          SymbolFile.HatchParsed hatch = symbol.getHatches().get(j);
          for (int k = 0; k < hatch.getRings().size(); k++) {
            SymbolFile.HatchParsed.Ring ring = hatch.getRings().get(k);
            String tableNameHatchRingPoint = "SymbolHatchRingPoints";
            try {
              stmt = connection.createStatement();
              rs = stmt.executeQuery("select * from " + tableNameHatchRingPoint + " where fk_symbol_hatch_ring_id = " + ring.getId() + " order by orderingNumber");
              while (rs.next()) {
                SymbolFile.Vertex ringPoint = symbol.new Vertex();
                ringPoint.setX(rs.getDouble("x"));
                ringPoint.setY(rs.getDouble("y"));
                ring.addVertex(ringPoint);
              }
            } 
            finally {
              if (rs != null)
                rs.close();
              if (stmt != null)
                stmt.close();
            }
          }
        }
      }
    }
  }

  /**
   * Parses every line style into a map keyed by the upper-cased name, so lookups ignore case;
   * names that differ only in case collapse into one entry, and the later row replaces the
   * earlier.
   */
  public Map<String, LineParsed> getLineStruct(GiDocument documentData) throws SQLException {
    Map<String, LineParsed> lines = new HashMap<String, LineParsed>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "LineStructure";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          LineParsed line = new LineParsed(rs.getString("name"),
              rs.getString("definition")
              );
          line.setDescription(rs.getString("description"));
          // The library shapes are attached before parse is called, and both come before the line
          // is stored.
          line.setLibraryShapes(documentData.getGraphicsDef().getSymbols());
          line.parse();
          lines.put(line.getName().toUpperCase(), line);
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return lines;
  }

  /**
   * First collects each hatch definition into a map keyed by upper-cased name, then runs one
   * HatchElement query per stored definition. Names that differ only in case keep only the last
   * definition, and only that one receives elements.
   */
  public Map<String, HatchDef> getHatchesStruct(GiDocument documentData) throws SQLException {
    Map<String, HatchDef> hatches = new HashMap<String, HatchDef>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "HatchStructure";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          HatchDef hatch = new HatchDef();
          hatch.id = rs.getLong("id");
          hatch.setName(rs.getString("name"));
          hatch.setDescription(rs.getString("description"));
          hatches.put(hatch.getName().toUpperCase(), hatch);
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }

      // HatchElement is not checked for existence, so it is expected whenever HatchStructure
      // exists.
      for (Iterator<HatchDef> iterator = hatches.values().iterator(); iterator.hasNext();) {
        HatchDef hatch = iterator.next();
        try {
          stmt = connection.createStatement();
          rs = stmt.executeQuery("select * from HatchElement where fk_hatch_id = " + hatch.id);
          while (rs.next()) {
            HatchDef.HatchElement hatchElement = new HatchDef.HatchElement();
            hatchElement.deltaX = rs.getDouble("deltaX");
            hatchElement.radAngle = rs.getDouble("radAngle");
            hatchElement.xStart = rs.getDouble("xStart");
            hatchElement.yStart = rs.getDouble("yStart");
            hatchElement.deltaX = rs.getDouble("deltaX");
            hatchElement.deltaY = rs.getDouble("deltaY");

            // Dash lengths are stored as comma-separated text and converted into a list by Tools.
            hatchElement.parts = Tools.doubleComaStringToList(rs.getString("parts"));
            hatch.lines.add(hatchElement);
          }
        } finally {
          if (rs != null)
            rs.close();
          if (stmt != null)
            stmt.close();
        }
      }
    }
    return hatches;
  }

  /**
   * Reads the layers of one WMS source and sorts them by the flag bits: 0x1 active, 0x2 queryable,
   * 0x4 active-queryable. Example: flag 5 puts a layer in all, active and activeQueryable but not
   * queryable. Returns the lists under all, active, activeQueryable and queryable, plus the joined
   * names under queryableString.
   */
  public Map<String, Object> getLayers(long wmsId) throws Exception {
    Map<String, Object> map = new HashMap<String, Object>();
    List<LayerDescription> allLayers = new ArrayList<LayerDescription>();
    List<LayerDescription> allQueryableLayers = new ArrayList<LayerDescription>();
    List<LayerDescription> activeLayers = new ArrayList<LayerDescription>();
    List<LayerDescription> activeQueryableLayers = new ArrayList<LayerDescription>();
    List<String> allQueryable = new ArrayList<String>();

    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "WMSLayer";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName + " where wms_id = " + wmsId);
        // Default layer index is the 1-based position of the row in the result.
        long index = 1;
        while (rs.next()) {
          long flag = rs.getLong("flag");
          boolean isActive = (flag & 0x1) > 0;
          boolean isQueryable = (flag & 0x2) > 0;
          boolean isActiveQueryable = (flag & 0x4) > 0;
          // The same name column feeds both the layer name and its URL name.
          String urlName = rs.getString("name");
          if (isQueryable){
            allQueryable.add(rs.getString("name"));
          }
          
          long layerIndex = index;
          try {
            // findColumn throws when the column is missing, which the catch absorbs, so files
            // without indexNum keep the positional index 1, 2, 3 and so on.
            rs.findColumn("indexNum");
            layerIndex = rs.getLong("indexNum");
          } catch (Exception e) {/* 
                                  * if not found use default value
                                  */
          }
          
          LayerDescription ld = new LayerDescription(rs.getString("name"), urlName, isActive,
                                                                                    isActiveQueryable, layerIndex);
          allLayers.add(ld);
          
          if (isQueryable){
            allQueryableLayers.add(ld);
          }
          
          if (isActive){
            activeLayers.add(ld);
          }
          
          if (isActiveQueryable){
            activeQueryableLayers.add(ld);
          }
          
          index++;
        }
      } 
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    // The queryable names are joined with commas after the loop, and the same string is stored on
    // every layer and in the map.
    String allQueryableString = Toolkit.concate(allQueryable, ",", true);
    for (int i = 0; i < allLayers.size(); ++i) {
      allLayers.get(i).allQueryableLayers = allQueryableString;
    }
    map.put("all", allLayers);
    map.put("active", activeLayers);
    map.put("activeQueryable", activeQueryableLayers);
    map.put("queryable", allQueryableLayers);
    map.put("queryableString", allQueryableString);
    return map;
  }
  
  /**
   * Builds one SourceWMS per WMSSource row, ordered by hierarchy. Each row triggers a nested
   * getLayers query on the same connection while this result set is still open. The optional
   * columns zoomFrom, zoomTo and printable default to 0, 0 and false for files that lack them.
   */
  public List<Source> getWMSes(GiDocument documentData) throws MalformedURLException, Exception {
    List<Source> sources = new ArrayList<Source>();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "WMSSource";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName + " order by hierarchy");
        while (rs.next()) {
          Map<String, Object> layers = getLayers(rs.getLong("id"));
          int zoomFrom = 0;
          int zoomTo = 0; 
          boolean printable = false; 
          try {
            rs.findColumn("zoomFrom");
            // Read only after findColumn succeeds; any exception leaves the default in place, and
            // the same holds for zoomTo and printable.
            zoomFrom = rs.getInt("zoomFrom");
          } catch (Exception e) {}
          
          try {
            rs.findColumn("zoomTo");
            zoomTo = rs.getInt("zoomTo");
          } catch (Exception e) {
          }
          
          try {
            rs.findColumn("printable");
            // Any nonzero stored value makes the source printable.
            printable = rs.getInt("printable") != 0;
          } 
          catch (Exception e) {
          }
          // The layer lists come back from the map as Object and are cast here; the extent is
          // built with the argument order xMin, yMin, xMax, yMax, and status goes through
          // State.getState.
          WMSDef wmsDef = new WMSDef(
                                  rs.getString("name"), 
                                  rs.getString("coordinateSystem"), 
                                  rs.getString("wmsVersion"), 
                                  rs.getString("wmsMapURL"), 
                                  rs.getString("wmsFeatureInfoURL"), 
                                  rs.getString("wmsFeatureInfoFormat"), 
                                  (String) layers.get("queryableString"), 
                                  rs.getString("imageFormat"), 
                                  rs.getString("url"), 
                                  WMSDef.State.getState(rs.getInt("status")), 
                                  rs.getInt("hierarchy"), 
                                  (List) layers.get("active"), 
                                  (List) layers.get("all"), 
                                  (List) layers.get("activeQueryable"), 
                                  new Boundary(rs.getDouble("xMin"), rs.getDouble("yMin"), rs.getDouble("xMax"),rs.getDouble("yMax")), 
                                  rs.getInt("maxWidth"), 
                                  rs.getInt("maxHeight"), 
                                  zoomFrom, 
                                  zoomTo,
                                  printable);
          
          // Each definition is wrapped together with the document into a source, in hierarchy
          // order.
          Source source = new SourceWMS(documentData, wmsDef);
          sources.add(source);
        }
      } 
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return sources;
  }
  
  /**
   * Maps each base color to its print color as int pairs; a missing table gives an empty map.
   */
  public ActiveColorsMap getColorPrintMapping(GiDocument documentData) throws SQLException {
    ActiveColorsMap colors = new ActiveColorsMap();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "ColorPrintMapping";
    
    if (tableExists(tableName)){
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()){
          colors.put(rs.getInt("baseColor"),rs.getInt("mappedColor"));
        }
      }
      finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      
    }
    return colors;
  }

  /**
   * Builds object layers that name a geometry layer and a text layer, each with a cookie holding
   * its filter and linkId. groupId is narrowed to a short, keeping the low 16 bits, e.g. 70000
   * becomes 4464.
   */
  public ObjectLayers getObjectLayers(Layers layers) throws Exception {
    ObjectLayers objLayers = new ObjectLayers();
    Statement stmt = null;
    ResultSet rs = null;
    String tableName = "ObjectLayers";
    if (tableExists(tableName)) {
      try {
        stmt = connection.createStatement();
        rs = stmt.executeQuery("select * from " + tableName);
        while (rs.next()) {
          MapObjectLayerCookie cookie = new MapObjectLayerCookie(rs.getString("filter"), rs.getInt("linkId"));
          objLayers.put(new ObjectLayer(rs.getString("name"), rs.getString("codename"), rs.getString("geomLayer"), rs.getString("textLayer"), (short) rs.getInt("groupId"), cookie));
        }
      } finally {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
    }
    return objLayers;
  }
}
