/*
 * Stores a map document in an SQLite file and reads it back. The constructor opens a JDBC
 * connection and wraps it in a QueryRunner, and every read and write in the class goes through
 * that runner. Saving runs inside one transaction. It drops the existing tables and rebuilds the
 * schema from the static CREATE TABLE strings. It then inserts document properties, header, fonts,
 * layers, links and object layers, each generated graphics item with its point rows, WMS sources,
 * and custom symbol, line and hatch definitions. Loading reads the same tables kind by kind,
 * attaches point rows, gathers everything into the bag's geometry list, renumbers handents from 1
 * and rebuilds the lookup maps.
 */
package gim.db.schema;

import com.lowagie.text.pdf.codec.Base64;

import gim.adapter.MapObjectBag;
import gim.core.Layer;
import gim.core.Layers;
import gim.db.exception.JarOlderThanDbCanNotDownGrade;
import gim.db.exception.LoadingSQLiteException;
import gim.db.exception.SavingSQLiteException;
import gim.dynamic.MapObjectLayerCookie;
import gim.dynamic.ObjectLayer;
import gim.dynamic.ObjectLayers;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.graph.SymbolFile;
import gim.meta.ExtendedMetaInfo;
import gim.meta.GiDocument;
import gim.meta.GiDocumentMapa;
import gim.meta.GiGraphicsBaseLink;
import gim.meta.GraphicsBaseHeader;
import gim.meta.MainMetaInfo;
import gim.raster.RasterDrawParam;
import gim.raster.RasterItem;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.tools.Toolkit;
import gim.util.ActiveColorsMap;
import gim.util.Tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Keeps one connection per database file. The connection and the QueryRunner built on it are
 * always replaced together, in the constructor or in connect, so the runner never points at a
 * stale connection.
 */
public class DbManager {
	
	/**
	 * Package-level logger. Its only use here is the CONFIG message for hatches that have no
	 * points.
	 */
	private final static Logger log = Logger.getLogger(DbManager.class.getPackage().getName());

	/**
	 * Width limit, in pixels, handed to Toolkit.scaleImage when the document preview is stored as
	 * the printScreenImage property.
	 */
	public static final int MAX_WIDTH_IMG_SCREEN_SHOT = 200;
	/**
	 * Height limit paired with MAX_WIDTH_IMG_SCREEN_SHOT for the stored preview image.
	 */
	public static final int MAX_HEIGHT_IMG_SCREEN_SHOT = 200;
	
	/**
	 * Runs the SQL for both loading and saving. It is rebuilt each time getConnection opens a new
	 * connection, and it stays null until then.
	 */
	private QueryRunner queryRunner;
	
	/**
	 * Open SQLite connection. It is null before the first connect and closed after dispose.
	 * connect(false) reopens it in both cases.
	 */
	private Connection connection;
	
	/**
	 * Path of the SQLite file. It is placed straight after the jdbc:sqlite: prefix to form the
	 * JDBC URL.
	 */
	private String absoluteLocation;

	/**
	 * Key/value table for document-wide settings. Both columns are text, so numbers and booleans
	 * are written as strings, for example "1" or "0" for flags.
	 */
	private static String QueryDocument = "CREATE TABLE DocumentProperty ( " 
		+ "name varchar not null, "
		+ "value varchar not null ) ";

	/**
	 * One-row table for the graphics base header. Its boolean fields are stored as integers 1 or
	 * 0.
	 */
	private static String QueryHeader = "CREATE TABLE GraphicsBaseHeader ( "
			+ "cSName varchar not null, " 
			+ " curLinkID integer not null, "
			+ "description varchar not null, " 
			+ " drawGraphPnt integer not null, "
			+ "drawOrigVert integer not null, " 
			+ " fileVer integer not null, "
			+ " frameIdent varchar not null, " 
			+ " frameIsRotated integer not null, "
			+ "frameLinkID integer not null, " 
			+ " frameRotation double not null, "
			+ " frameSection integer not null, " 
			+ " mapSymbGraphic integer not null, "
			+ " mapTrueColors integer not null, " 
			+ " noGiItem bigint not null, "
			+ " scale integer not null, " + " transpDesc integer not null ) ";

	/**
	 * One row per header link. The id column holds the link's own id, not a row counter.
	 */
	private static String QueryLinks = "CREATE TABLE GiGraphicsBaseLink ( "
			+ " id integer not null, " + " changeIdent varchar not null, "
			+ " configName varchar not null, " + " frameIdent varchar not null, "
			+ " frameRotation double not null, " + "identKERG bigint not null, "
			+ " linkName varchar not null, "
			+ " systematics varchar not null ) ";

	/**
	 * One row per glyph factory: font name, height, a name and an integer style.
	 */
	private static String QueryFonts = "CREATE TABLE FontStyle ( "
			+ " fontName varchar not null, " + " fontHeight double not null, "
			+ "name varchar not null, " + "style integer not null ) ";

	/**
	 * One row per layer. lineDef holds the name of the line definition, or an empty string when
	 * the layer has none.
	 */
	private static String QueryLayers = "CREATE TABLE Layer ( "
			+ " color integer not null, " + " description varchar not null, "
			+ "name varchar not null, " + "state integer not null, "
			+ " width double not null, " + "zoom integer not null, "
			+ " lineDef varchar not null ) ";

	/**
	 * Extra metadata for graphics items. id holds the item's handent as it was at save time, which
	 * ties each row to its item.
	 */
	private static String QueryMetaInfo = "CREATE TABLE MetaInfo ( "
			+ "id bigint not null, " + "objectId varchar, "
			+ "linkId integer, " 
			+ "addId bigint, "
			+ "segNumber integer, " 
			+ "typeOfObject integer, " 
			+ "cfgId bigint, " 
			+ "identifier varchar, " 
			+ "counter integer, " 
			+ "flags bigint ) ";

	/**
	 * Header rows for solid hatches. The outline is in SolidHatchPoints, matched by handent
	 * through fk_handent_id.
	 */
	private static String QuerySolidHatch = "CREATE TABLE SolidHatch ( "
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, "
		+ "hierarchy integer not null, " 
		+ "lineWidth double not null, "
		+ "height double not null ) ";
	
	/**
	 * Point rows shared by the shape tables that follow the same layout: fk_handent_id names the
	 * owning item and orderingNumber is the index in its point array, starting at 0.
	 */
	private static String QuerySolidHatchPoints = "CREATE TABLE SolidHatchPoints ( " 
		+ "fk_handent_id bigint not null, "
		+ "orderingNumber integer, "  
		+ "x double, " 
		+ "y double, " 
		+ "state double) "; 

	
	/**
	 * Pattern hatches. hatchDef holds the name of the hatch definition and is null for a hatch
	 * with no definition, a case the loader turns into a solid hatch.
	 */
	private static String QueryHatch2D = "CREATE TABLE Hatch2D ( " 
		+ "handent bigint not null, " 
		+ "layer varchar not null, " 
		+ "color integer not null, "
		+ "hierarchy integer not null, " 
		+ "hatchDef varchar, "
		+ "lineWidth double not null, " 
		+ "scale double not null, "
		+ "angle double not null, " 
		+ "height double not null, "
		+ "indexForPatternShift integer not null) ";

	private static String QueryHatch2DPoints = "CREATE TABLE Hatch2DPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, "
		+ "x double, " 
		+ "y double, " 
		+ "state double) ";

	/**
	 * 3D polylines. Unlike Edge2D and EdgeSpline, this table has no height column, because z is
	 * stored per point in Edge3DPoints.
	 */
	private static String QueryEdge3D = "CREATE TABLE Edge3D ( " 
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, "
		+ "hierarchy integer not null, " 
		+ "lineDef varchar, "
		+ "lineWidth double not null, " 
		+ "scale double not null, " 
		+ "flags integer) ";

	private static String QueryEdge3DPoints = "CREATE TABLE Edge3DPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, "
		+ "x double, " 
		+ "y double, " 
		+ "z double, " 
		+ "state double) ";

	private static String QueryEdge2D = "CREATE TABLE Edge2D ( " 
		+ "handent bigint not null, " 
		+ "layer varchar not null, " 
		+ "color integer not null, "
		+ "hierarchy integer not null, " 
		+ "lineDef varchar, "
		+ "lineWidth double not null, " 
		+ "scale double not null, " 
		+ "height double not null,"
		+ "flags integer) ";

	private static String QueryEdge2DPoints = "CREATE TABLE Edge2DPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, "
		+ "x double, " 
		+ "y double, " 
		+ "state double) ";

	private static String QueryEdgeSpline = "CREATE TABLE EdgeSpline ( " 
		+ "handent bigint not null, " 
		+ "layer varchar not null, "
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "lineDef varchar, " 
		+ "lineWidth double not null, " 
		+ "scale double not null, "
		+ "height double not null, "
		+ "flags integer) ";

	private static String QueryEdgeSplinePoints = "CREATE TABLE EdgeSplinePoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, "
		+ "x double, " + "y double, " 
		+ "state double) ";

	/**
	 * Symbol placements. symbolDef holds the local symbol definition's name or null. The symbol
	 * has no point table; its position is the x, y and h columns.
	 */
	private static String QuerySymbol = "CREATE TABLE Symbol ( " 
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, "
		+ "hierarchy integer not null, " 
		+ "symbolDef varchar, " 
		+ "x double not null, "
		+ "y double not null, " 
		+ "h double, " 
		+ "angle double not null, "
		+ "scaleX double not null, " 
		+ "scaleY double not null) ";

	/**
	 * Raster placements. isAppDrawingRaster is 1 or 0. On load it decides whether the raster is
	 * registered with RasterDrawParam.
	 */
	private static String QueryRaster = "CREATE TABLE Raster ( " 
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "filePath varchar not null, "
		+ "lineWidth integer not null, " 
		+ "x double not null, " 
		+ "y double not null, " 
		+ "width double not null, "
		+ "height double not null, " 
		+ "angle double not null, " 
		+ "pointSizeInX double not null, " 
		+ "pointSizeInY double not null,"
		+ "transparentColor integer not null, " 
		+ "flag integer not null, " 
		+ "isAppDrawingRaster integer not null) ";
	
	/**
	 * There are eight text tables: linear or curved, each with or without a reference point (rx,
	 * ry) and with or without a pad (padHierarchy, padHandent). Curved variants keep their path in
	 * a matching Points table instead of x, y and angle.
	 */
	private static String QueryTextLinear = "CREATE TABLE TextLinear ( " 
		+ "handent bigint not null, " 
		+ "layer varchar not null, "
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, "
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, " 
		+ "alignment integer not null, " 
		+ "height double not null, " 
		+ "x double not null, "
		+ "y double not null, " 
		+ "angle double not null) ";

	/**
	 * Linear text with an extra reference point rx, ry.
	 */
	private static String QueryTextLinearReferenced = "CREATE TABLE TextLinearReferenced ( "
		+ "handent bigint not null, " 
		+ "layer varchar not null, "
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, "
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, " 
		+ "alignment integer not null, " 
		+ "height double not null, "
		+ "x double not null, " 
		+ "y double not null, " 
		+ "angle double not null, " 
		+ "rx double not null, " 
		+ "ry double not null) ";

	/**
	 * Padded variants store padHandent as the pad item's handent, or -1 when the text has no pad.
	 */
	private static String QueryTextLinearReferencedPadded = "CREATE TABLE TextLinearReferencedPadded ( " 
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, " 
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, " 
		+ "alignment integer not null, " 
		+ "height double not null, " 
		+ "x double not null, " 
		+ "y double not null, " 
		+ "angle double not null, " 
		+ "rx double not null, " 
		+ "ry double not null, " 
		+ "padHierarchy integer not null, " 
		+ "padHandent bigint ) ";

	private static String QueryTextLinearPadded = "CREATE TABLE TextLinearPadded ( "
		+ "handent bigint not null, " 
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, " 
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, " 
		+ "alignment integer not null, "
		+ "height double not null, "
		+ "x double not null, "
		+ "y double not null, " 
		+ "angle double not null, " 
		+ "padHierarchy integer not null, " 
		+ "padHandent bigint ) ";

	/**
	 * Curved text has no position columns; its path is the vertex list stored in TextCurvedPoints.
	 */
	private static String QueryTextCurved = "CREATE TABLE TextCurved ( " 
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, "
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, "
		+ "alignment integer not null, " 
		+ "height double not null) ";

	private static String QueryTextCurvedPoints = "CREATE TABLE TextCurvedPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, " 
		+ "x double, " 
		+ "y double, " 
		+ "state double) ";

	private static String QueryTextCurvedReferenced = "CREATE TABLE TextCurvedReferenced ( " 
		+ "handent bigint not null, "
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, " 
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, "
		+ "alignment integer not null, " 
		+ "height double not null, " 
		+ "rx double not null, " 
		+ "ry double not null) ";

	private static String QueryTextCurvedReferencedPoints = "CREATE TABLE TextCurvedReferencedPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, " 
		+ "x double, " 
		+ "y double, " 
		+ "state double) ";

	private static String QueryTextCurvedReferencedPadded = "CREATE TABLE TextCurvedReferencedPadded ( " 
		+ "handent bigint not null, " 
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, " 
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, "
		+ "alignment integer not null, " 
		+ "height double not null, " 
		+ "rx double not null, " 
		+ "ry double not null, " 
		+ "padHierarchy integer not null, " 
		+ "padHandent bigint ) ";

	private static String QueryTextCurvedReferencedPaddedPoints = "CREATE TABLE TextCurvedReferencedPaddedPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, " 
		+ "x double, " 
		+ "y double, " 
		+ "state double) ";

	private static String QueryTextCurvedPadded = "CREATE TABLE TextCurvedPadded ( " 
		+ "handent bigint not null, " 
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hierarchy integer not null, " 
		+ "config varchar not null, " 
		+ "fontStyleName varchar not null, " 
		+ "content varchar not null, " 
		+ "alignment integer not null, " 
		+ "height double not null, " 
		+ "padHierarchy integer not null, " 
		+ "padHandent bigint ) ";

	private static String QueryTextCurvedPaddedPoints = "CREATE TABLE TextCurvedPaddedPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, " 
		+ "x double, "
		+ "y double, " 
		+ "state double) ";

	/**
	 * 3D poly-faces. Vertices go to PolyFace3DPoints and face index lists go to PolyFace3DIndexes.
	 * Booleans are stored as 1 or 0.
	 */
	private static String QueryPolyFace3D = "CREATE TABLE PolyFace3D ( "
		+ "handent bigint not null, " 
		+ "layer varchar not null, " 
		+ "color integer not null, " 
		+ "hatchColor integer not null, " 
		+ "hierarchy integer not null, " 
		+ "kind integer not null, " 
		+ "lineWidth double not null, " 
		+ "hatchVisible integer not null," 
		+ "edgeVisible integer not null) ";

	private static String QueryPolyFace3DPoints = "CREATE TABLE PolyFace3DPoints ( " 
		+ "fk_handent_id bigint not null, " 
		+ "orderingNumber integer, "
		+ "x double, " + "y double, " 
		+ "z double, " 
		+ "state double) ";

	/**
	 * Index rows for poly-faces, one per entry of the item's indexes array. The state column is
	 * always written as 0.
	 */
	private static String QueryPolyFace3DIndexes = "CREATE TABLE PolyFace3DIndexes ( " 
		+ "fk_handent_id bigint not null, "
		+ "orderingNumber integer, " 
		+ "value integer, " 
		+ "state double) ";

	/**
	 * Custom symbol definitions. Child rows in SymbolText, SymbolLine and SymbolHatch point back
	 * through fk_symbol_struct_id to this id.
	 */
	private static String QuerySymbolStructure = "CREATE TABLE SymbolStructure ( " 
		+ "id bigint not null, " 
		+ "name varchar not null, " 
		+ "maxSize integer, " 
		+ "topBoundary integer, " 
		+ "bottomBoundary integer, " 
		+ "leftBoundary integer, "
		+ "rightBoundary integer) ";

	/**
	 * Text elements inside a custom symbol. Height and angle are cast to double before insertion.
	 */
	private static String QuerySymbolText = "CREATE TABLE SymbolText ( " 
		+ "id bigint not null, " 
		+ "fk_symbol_struct_id bigint not null," 
		+ "content varchar not null, " 
		+ "fontName varchar not null, " 
		+ "color integer, " 
		+ "x double, " 
		+ "y double, " 
		+ "height double, " 
		+ "angle double,"
		+ "justification integer, " 
		+ "style integer) ";

	private static String QuerySymbolLine = "CREATE TABLE SymbolLine ( " 
		+ "id bigint not null, " 
		+ "fk_symbol_struct_id bigint not null, " 
		+ "color integer, " 
		+ "width double) ";

	/**
	 * The field name differs from the table it creates, SymbolLinePoints. Inserts must use the
	 * table name.
	 */
	private static String QuerySymbolLineVertex = "CREATE TABLE SymbolLinePoints ( " 
		+ "id bigint not null, " 
		+ "fk_symbol_line_id bigint not null, " 
		+ "orderingNumber integer, " 
		+ "x double, " 
		+ "y double) ";

	/**
	 * Hatch elements of a custom symbol. Their rings and ring vertices hang off this id through
	 * two more tables.
	 */
	private static String QuerySymbolHatch = "CREATE TABLE SymbolHatch ( " 
		+ "id bigint not null, "
		+ "fk_symbol_struct_id bigint not null, " 
		+ "color integer) ";

	private static String QuerySymbolHatchRing = "CREATE TABLE SymbolHatchRing ( " 
		+ "id bigint not null, " 
		+ "fk_symbol_hatch_id bigint not null) ";

	private static String QuerySymbolHatchRingVertex = "CREATE TABLE SymbolHatchRingPoints ( " 
		+ "id bigint not null, "
		+ "fk_symbol_hatch_ring_id bigint not null, " 
		+ "orderingNumber integer, "
		+ "x double, " 
		+ "y double) ";

	/**
	 * Custom line definitions. The definition column has no declared type, which SQLite accepts.
	 * It receives the line's content string.
	 */
	private static String QueryLineStructure = "CREATE TABLE LineStructure ( " 
		+ "id bigint not null, " 
		+ "name varchar not null, " 
		+ "description varchar, " 
		+ "definition not null) ";

	private static String QueryHatchStructure = "CREATE TABLE HatchStructure ( " 
		+ "id bigint not null, " 
		+ "name varchar not null, " 
		+ "description varchar ) ";

	/**
	 * Elements of a custom hatch, linked by fk_hatch_id. parts is a single string column built
	 * from the element's parts array.
	 */
	private static String QueryHatchElement = "CREATE TABLE HatchElement ( " 
		+ "id bigint not null, " 
		+ "fk_hatch_id bigint not null, " 
		+ "radAngle double, " 
		+ "xStart double, " 
		+ "yStart double, " 
		+ "deltaX double, " 
		+ "deltaY double, "
		+ "parts varchar ) ";

	/**
	 * WMS source definitions. id is the source's position in the bag's wmsSources list at save
	 * time. Its WMSLayer rows refer to it through wms_id.
	 */
	private static String QueryWMSSource = "CREATE TABLE WMSSource ( " 
		+ "id bigint not null, " 
		+ "name varchar not null, "
		+ "coordinateSystem varchar not null, " 
		+ "wmsVersion varchar not null, " 
		+ "wmsMapURL varchar not null, " 
		+ "wmsFeatureInfoURL varchar not null, " 
		+ "wmsFeatureInfoFormat varchar not null, " 
		+ "imageFormat varchar not null, " 
		+ "url varchar not null, " 
		+ "status integer, " 
		+ "hierarchy integer, "
		+ "xMin double, " 
		+ "yMin double, " 
		+ "xMax double, " 
		+ "yMax double, " 
		+ "maxWidth integer, " 
		+ "maxHeight integer, " 
		+ "zoomFrom integer, "
		+ "zoomTo integer, " + "printable integer ) ";

	/**
	 * One row per layer of a WMS source. flag is a bit set: 1 for active, 2 for queryable, 4 for
	 * active-queryable.
	 */
	private static String QueryWMSLayer = "CREATE TABLE WMSLayer ( " 
		+ "wms_id bigint not null, " 
		+ "name varchar not null, "
		+ "flag bigint, " 
		+ "indexNum bigint ) ";

	/**
	 * Pairs of base and mapped colour values (getRGB ints). They are written and read only when
	 * MapObjectBag has a colorMapping field.
	 */
	private static String QueryColorPrintMapping = "CREATE TABLE ColorPrintMapping ( " 
		+ "baseColor integer not null, " 
		+ "mappedColor integer not null ) ";

	/**
	 * Object layers. geomLayer and textLayer hold layer names or empty strings. filter and linkId
	 * come from each layer's MapObjectLayerCookie.
	 */
	private static String QueryObjectLayers = "CREATE TABLE ObjectLayers ( "
		+ "id bigint not null, " 
		+ "name varchar not null,"
		+ "codename varchar not null,"
		+ "geomLayer varchar not null,"
		+ "textLayer varchar not null,"
		+ "groupId integer not null,"
		+ "filter varchar not null,"
		+ "linkId integer not null) ";

	
	/**
	 * Opens the file at once through connect(false). With the SQLite JDBC driver a missing file is
	 * created empty, with no tables, so loading from it would fail until a save builds the schema.
	 */
	public DbManager(String absoluteLocation) throws Exception, JarOlderThanDbCanNotDownGrade 
	{
		this.absoluteLocation = absoluteLocation;
		connect(false);
	}
	
	
	/**
	 * Closes the connection. Any later call through the QueryRunner needs connect first, because
	 * the runner keeps using the closed connection.
	 */
	public void dispose() throws SQLException {
		connection.close();
	}

	
	/**
	 * Builds every table through create on the current connection. The connection and queryRunner
	 * must already be set up.
	 */
	public void createDb(double version) throws SQLException {
		create(queryRunner, connection);
	}

		
	/**
	 * With toCreateNewDb true, a new database is built only when no file exists at the path yet:
	 * it opens it and creates all tables. For an existing file this branch does nothing. With
	 * false, it reopens the connection only if it is null or closed, so repeated calls on a live
	 * connection are cheap.
	 */
	public void connect(boolean toCreateNewDb) throws Exception
	{
		if (toCreateNewDb)
		{
			
			
			if (!new File(absoluteLocation).exists())
			{
			
			getConnection();
			
			queryRunner = new QueryRunner(connection);
			
			createDb(GiDocumentMapa.Version);
			}

		} else
		{
			if (connection == null || connection.isClosed()) {
				getConnection();
				queryRunner = new QueryRunner(connection);
				
			}

		}
	}
	
	/**
	 * Loads the SQLite JDBC driver class by name so DriverManager can resolve the jdbc:sqlite URL.
	 * It then turns off synchronous mode, so SQLite hands writes to the OS without waiting for
	 * them to reach the disk. This speeds up the many small inserts of a save.
	 */
	private void getConnection() throws Exception {
		String jdbcURL = "jdbc:sqlite:" + absoluteLocation;
		String jdbcDriver = "org.sqlite.JDBC";
		Class.forName(jdbcDriver);
		connection = DriverManager.getConnection(jdbcURL);
		Statement statement = connection.createStatement();
		statement.execute("PRAGMA synchronous=OFF;");
		statement.close();
	}


	/**
	 * Fills documentData from the database. Any failure is wrapped in LoadingSQLiteException, so
	 * callers see one exception type whichever step broke.
	 */
	public void getCompleteDocument(GiDocument documentData) throws Exception {
		try {
			// Layers are read first because the later getters resolve each item's layer name
			// through this Layers object.
			Layers layers = queryRunner.getLayers(documentData.mapObjectBag);
			String defaultSymbol = queryRunner.loadDocumentTableData(documentData, layers);
			documentData.setHeader(queryRunner.getHeader());
			documentData.getHeader().setLinks(queryRunner.getLinks());
			documentData.setFonts(queryRunner.getFonts());
			documentData.mapObjectBag.layers = layers;
			// The progress bar maximum is the primitivesCount property that saveCompleteDocument
			// wrote as the number of generated items.
			queryRunner.setProgressBarMax(documentData.getPrimitivesCount());
			queryRunner.startProgressBarEvent("Odczyt mapy");
		
			ObjectLayers objLayers = queryRunner.getObjectLayers(layers);
			documentData.setObjectLayers(objLayers);
			
			// Symbol structures are loaded and filled before the symbol items, so symbols can find
			// their definitions in customSymbolsStructure.
			List<SymbolFile> symbolsStruct = queryRunner.getSymbolsStruct(documentData);
			queryRunner.fillSymbolStruct(symbolsStruct);
			// Custom symbols are keyed by the upper-cased name, as loadSymbol reads them, so a later
			// structure with the same name replaces an earlier one.
			documentData.customSymbolsStructure = new HashMap<String, SymbolFile>();
			for (int i =0; i<symbolsStruct.size(); i++){
				SymbolFile symbolFile = symbolsStruct.get(i);
				documentData.customSymbolsStructure.put(symbolFile.getName().toUpperCase(), symbolFile);
			}
			documentData.setCustomSymbols(); 
			
			// Leaves the document's default symbol as it is when the stored value is null or
			// empty.
			if (defaultSymbol != null && defaultSymbol.length() > 0){
				documentData.setDefaultSymbol(defaultSymbol);
			}
			// Custom lines and hatches are installed in the graphics definitions before edges and
			// hatches are read, because those items refer to definitions by name.
			Map<String, LineParsed> linesStruct = queryRunner.getLineStruct(documentData);
			documentData.getGraphicsDef().setCustomLines(linesStruct);
			
			Map<String, HatchDef> hatchesStruct = queryRunner.getHatchesStruct(documentData);
			documentData.getGraphicsDef().setCustomHatches(hatchesStruct);
			
			List<GraphicsItem> symbols = queryRunner.getSymbols(layers, documentData);
			
			List<GraphicsItem.Edge2D> edges2D = queryRunner.getEdges2D(layers, documentData);
			// Edge2D items are sorted by ascending handent before their points are fetched, so the
			// points loader receives the list in handent order. The other shape and curved-text
			// lists go through the same sort, fetch and init sequence.
			Collections.sort(edges2D, new Comparator<GraphicsItem.Edge2D>() {
				public int compare(GraphicsItem.Edge2D o1, GraphicsItem.Edge2D o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			// Fills each edge's point array from Edge2DPoints. init() is called only after the
			// points are in place.
			queryRunner.getEdges2DPoints(edges2D);
			for (int i = 0; i < edges2D.size(); i++)
				edges2D.get(i).init();
			
			List<GraphicsItem.Edge3D> edges3D = queryRunner.getEdges3D(layers, documentData);
			Collections.sort(edges3D, new Comparator<GraphicsItem.Edge3D>() {
				public int compare(GraphicsItem.Edge3D o1, GraphicsItem.Edge3D o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getEdges3DPoints(edges3D);
			for (int i = 0; i < edges3D.size(); i++)
				edges3D.get(i).init();

			List<GraphicsItem.PolyFace3D> polyFaces = queryRunner.getPolyFaces3D(layers, documentData);
			Collections.sort(polyFaces, new Comparator<GraphicsItem.PolyFace3D>() {
				public int compare(GraphicsItem.PolyFace3D o1, GraphicsItem.PolyFace3D o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			// Poly-faces need both vertices and index lists attached before init().
			queryRunner.getPolyFaces3DPoints(polyFaces);
			queryRunner.getPolyFaces3DIndexes(polyFaces);
			for (int i = 0; i < polyFaces.size(); i++)
				polyFaces.get(i).init();

			
			List<GraphicsItem.EdgeSpline> edgesSpline = queryRunner.getEdgesSpline(layers, documentData);
			Collections.sort(edgesSpline, new Comparator<GraphicsItem.EdgeSpline>() {
				public int compare(GraphicsItem.EdgeSpline o1, GraphicsItem.EdgeSpline o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getEdgesSplinePoints(edgesSpline);
			for (int i = 0; i < edgesSpline.size(); i++)
				edgesSpline.get(i).init();
			
			List<GraphicsItem.SolidHatch> solidHatches = queryRunner.getSolidHatches(layers, documentData);
			Collections.sort(solidHatches, new Comparator<GraphicsItem.SolidHatch>() {
				public int compare(GraphicsItem.SolidHatch o1, GraphicsItem.SolidHatch o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getSolidHatchesPoints(solidHatches);
			for (int i = 0; i < solidHatches.size(); i++)
				solidHatches.get(i).init();
			
						
			List<GraphicsItem.PatternHatch> patternHatches = queryRunner.getPatternHatches(layers, documentData);
			Collections.sort(patternHatches, new Comparator<GraphicsItem.PatternHatch>() {
				public int compare(GraphicsItem.PatternHatch o1, GraphicsItem.PatternHatch o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getPatternHatchesPoints(patternHatches);
			for (int i = 0; i < patternHatches.size(); i++)
				patternHatches.get(i).init();
			
			// Solid hatches may come back as pattern hatches with no definition. Only when the
			// SolidHatch table gave nothing, each pattern hatch whose hatchDef is null is rebuilt
			// as a SolidHatch with the same handent, meta info, layer, hierarchy, colour, width,
			// points and height, and removed from the pattern list. The loop runs backwards so
			// that remove(i) shifts only entries already visited; with 3 pattern hatches and index
			// 2 removed, indexes 1 and 0 are still checked.
			if (solidHatches.size() == 0){
				for (int i = patternHatches.size() -  1; i >= 0; i--){
					if (patternHatches.get(i).hatchDef == null){
						GraphicsItem.PatternHatch solid = patternHatches.get(i);
						solidHatches.add(GraphicsItem.SolidHatch.create(documentData, solid.handent, solid.getMetaInfo(), "", solid.layer.name, solid.hierarchy, solid.color.getRGB(), solid.lineWidth, solid.points, solid.height));
						patternHatches.remove(i);
					}
				}
			}
			
			List<RasterItem> rasters = queryRunner.getRasters(documentData);
			// WMS sources are not graphics items; they are stored in wmsSources further down.
			List<Source> wmses = queryRunner.getWMSes(documentData);
			
			List<GraphicsItem.Text.Linear> textsLinear = queryRunner.getTextsLinear(documentData);
			List<GraphicsItem.Text.Linear.Padded> textsLinearPadded = queryRunner.getTextsLinearPadded(documentData);
			List<GraphicsItem.Text.Linear.Referenced> textsLinearReferenced = queryRunner.getTextsLinearReferenced(documentData);
			List<GraphicsItem.Text.Linear.Referenced.Padded> textsLinearReferencedPadded = queryRunner.getTextsLinearReferencedPadded(documentData);
			
			List<GraphicsItem.Text.Curved> textsCurved = queryRunner.getTextsCurved(documentData);
			Collections.sort(textsCurved, new Comparator<GraphicsItem.Text.Curved>() {
				public int compare(GraphicsItem.Text.Curved o1, GraphicsItem.Text.Curved o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getTextsCurvedPoints(textsCurved);
			// Curved texts are set up with initialize(documentData, -1L) rather than init(), once
			// their vertex lists are attached.
			for (int i = 0; i < textsCurved.size(); i++)
				textsCurved.get(i).initialize(documentData, -1L);
			
			List<GraphicsItem.Text.Curved.Padded> textsCurvedPadded = queryRunner.getTextsCurvedPadded(documentData);
			Collections.sort(textsCurvedPadded, new Comparator<GraphicsItem.Text.Curved.Padded>() {
				public int compare(GraphicsItem.Text.Curved.Padded o1, GraphicsItem.Text.Curved.Padded o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getTextsCurvedPaddedPoints(textsCurvedPadded);
			for (int i = 0; i < textsCurvedPadded.size(); i++)
				textsCurvedPadded.get(i).initialize(documentData, -1L);
			
			List<GraphicsItem.Text.Curved.Referenced> textsCurvedReferenced = queryRunner.getTextsCurvedReferenced(documentData);
			Collections.sort(textsCurvedReferenced, new Comparator<GraphicsItem.Text.Curved.Referenced>() {
				public int compare(GraphicsItem.Text.Curved.Referenced o1, GraphicsItem.Text.Curved.Referenced o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getTextsCurvedReferencedPoints(textsCurvedReferenced);
			for (int i = 0; i < textsCurvedReferenced.size(); i++)
				textsCurvedReferenced.get(i).initialize(documentData, -1L);
			
			List<GraphicsItem.Text.Curved.Referenced.Padded> textsCurvedReferencedPadded = queryRunner.getTextsCurvedReferencedPadded(documentData);
			Collections.sort(textsCurvedReferencedPadded, new Comparator<GraphicsItem.Text.Curved.Referenced.Padded>() {
				public int compare(GraphicsItem.Text.Curved.Referenced.Padded o1, GraphicsItem.Text.Curved.Referenced.Padded o2) {
					return (o1.handent < o2.handent) ? -1 : 1;
				}
			});
			queryRunner.getTextsCurvedReferencedPaddedPoints(textsCurvedReferencedPadded);
			for (int i = 0; i < textsCurvedReferencedPadded.size(); i++)
				textsCurvedReferencedPadded.get(i).initialize(documentData, -1L);
			
			// Reflection check: colour mapping is read only when the MapObjectBag class has a
			// colorMapping field. The save path uses the same test.
			if (Tools.containsField(MapObjectBag.class, "colorMapping")){
				ActiveColorsMap colors = queryRunner.getColorPrintMapping(documentData);
				documentData.mapObjectBag.colorMapping = colors;
			}
		
			queryRunner.stopProgressBarEvent();

			// Items are appended in a fixed order: symbols, edges, poly-faces, splines, hatches,
			// rasters, then texts. This order sets the handents assigned below.
			documentData.mapObjectBag.geometryArrayList.addAll(symbols);
			documentData.mapObjectBag.geometryArrayList.addAll(edges2D);
			documentData.mapObjectBag.geometryArrayList.addAll(edges3D);
			documentData.mapObjectBag.geometryArrayList.addAll(polyFaces);
			documentData.mapObjectBag.geometryArrayList.addAll(edgesSpline);
			documentData.mapObjectBag.geometryArrayList.addAll(solidHatches);
			documentData.mapObjectBag.geometryArrayList.addAll(patternHatches);
			documentData.mapObjectBag.geometryArrayList.addAll(rasters);
			documentData.mapObjectBag.wmsSources = wmses;
			
			documentData.mapObjectBag.geometryArrayList.addAll(textsLinear);
			documentData.mapObjectBag.geometryArrayList.addAll(textsLinearPadded);
			// Each padded text's pad is added as its own item right after the padded texts of that
			// kind. Texts without a pad add nothing.
			for (int i = 0; i < textsLinearPadded.size(); i++) {
				GraphicsItem.Pad pad = textsLinearPadded.get(i).getPad();
				if (pad != null)
					documentData.mapObjectBag.geometryArrayList.add(pad);
			}
			documentData.mapObjectBag.geometryArrayList.addAll(textsLinearReferenced);
			documentData.mapObjectBag.geometryArrayList.addAll(textsLinearReferencedPadded);
			for (int i = 0; i < textsLinearReferencedPadded.size(); i++) {
				GraphicsItem.Pad pad = textsLinearReferencedPadded.get(i).getPad();
				if (pad != null)
					documentData.mapObjectBag.geometryArrayList.add(pad);
			}
			
			
			documentData.mapObjectBag.geometryArrayList.addAll(textsCurved);
			documentData.mapObjectBag.geometryArrayList.addAll(textsCurvedPadded);
			for (int i = 0; i < textsCurvedPadded.size(); i++) {
				GraphicsItem.Pad pad = textsCurvedPadded.get(i).getPad();
				if (pad != null)
					documentData.mapObjectBag.geometryArrayList.add(pad);
			}
			documentData.mapObjectBag.geometryArrayList.addAll(textsCurvedReferenced);
			documentData.mapObjectBag.geometryArrayList.addAll(textsCurvedReferencedPadded);
			for (int i = 0; i < textsCurvedReferencedPadded.size(); i++) {
				GraphicsItem.Pad pad = textsCurvedReferencedPadded.get(i).getPad();
				if (pad != null)
					documentData.mapObjectBag.geometryArrayList.add(pad);
			}
						
			// The maps are first built with the handents read from the file. getMetaInfo receives
			// the transaction in this state, and those handents are the values that saving wrote
			// as MetaInfo.id.
			documentData.getGraphicsTransaction().reCreateMaps(documentData.mapObjectBag.geometryArrayList);
			
			queryRunner.getMetaInfo(documentData.getGraphicsTransaction());
			
			// Handents are then renumbered 1..n by list position. For 3 items the handents become
			// 1, 2 and 3, whatever numbers were stored.
			for (int i = 0; i < documentData.mapObjectBag.geometryArrayList.size(); i++){
				documentData.mapObjectBag.geometryArrayList.get(i).handent = i + 1;
			}
						
			// App-drawing rasters are registered under their new handent, so this must come after
			// the renumbering.
			for (int i = 0; i < rasters.size(); i++) {
				RasterItem raster = rasters.get(i);
				if (raster.isAppDrawingRaster)
					RasterDrawParam.insertRaster(raster.handent, raster.getFilePath());
			}

			// The maps are rebuilt because every handent may have changed since the first build.
			documentData.getGraphicsTransaction().reCreateMaps(documentData.mapObjectBag.geometryArrayList);
			long maxHandent = 0;
			List<GraphicsItem> arrayList = documentData.mapObjectBag.geometryArrayList;
			// After renumbering, the largest handent equals the list size. For 3 items maxHandent
			// is 3 and the first free handent becomes 4. For an empty list it stays 0 and the
			// first free handent is 1.
			for (int i = arrayList.size() - 1; i >= 0; i--){
				if (maxHandent < arrayList.get(i).handent)
					maxHandent = arrayList.get(i).handent;
				
			}
			
			documentData.mapObjectBag.getGraphicsDef().setFirstAvailableHandent(maxHandent + 1);
			
			// A freshly loaded document counts as unmodified.
			documentData.setModified(false);
		
		} catch (Exception e) {
			throw new LoadingSQLiteException(this, e);
		}

	}


	/**
	 * Writes the whole document into the database. On any exception the transaction is rolled back
	 * and a SavingSQLiteException is thrown.
	 */
	public void saveCompleteDocument(GiDocument documentData) throws Exception {
		Statement statement = null;
		try{
			// A save always starts from an empty schema. Inside the transaction below every
			// existing table is dropped and the schema is built again. Nothing from the
			// previous contents is carried over, so every table must be written in full below.
			connect(false);
			
			
			statement = connection.createStatement();
			// All inserts run in one transaction that ends in the commit at the bottom. If any
			// exception occurs, the transaction is rolled back, the previous contents stay in
			// place and the error is rethrown as SavingSQLiteException.
			statement.execute("begin");
			List<String> tableNames = new ArrayList<String>();
			// Lists user tables from sqlite_master. SQLite's own sqlite_ tables are excluded
			// because they cannot be dropped.
			ResultSet tables = statement.executeQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%'");
			while (tables.next())
				tableNames.add(tables.getString(1));
			tables.close();
			for (int i = 0; i < tableNames.size(); i++)
				statement.execute("drop table \"" + tableNames.get(i).replace("\"", "\"\"") + "\"");
			// The schema is rebuilt inside the same transaction, so a rollback also restores the
			// dropped tables.
			create(queryRunner, connection);
						
			// Only generated items are written. Their count sets the progress maximum and is also
			// stored as primitivesCount for the loader.
			List<GraphicsItem> generatedItems = documentData.mapObjectBag.geometryArrayList.getGeneratedItems();
			
			queryRunner.setProgressBarMax(generatedItems.size());
			
			queryRunner.startProgressBarEvent("Zapisywanie mapy");
			
			boolean antialiasingOn = documentData.mapObjectBag.isNiceRenderingHints();
			boolean lineWidthOn = documentData.mapObjectBag.isLineWidthPainted;
			
			// Packs two render settings into one number: antialiasing adds 1 and painted line
			// width adds 2. Both on gives 3; neither gives 0.
			int flags = (antialiasingOn ? 1 : 0) + (lineWidthOn ? 2 : 0); 
		
			// Every property is stored as a string. Numbers and colours are turned into text by
			// concatenation, and booleans are stored as "1" or "0".
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "version", "" + GiDocument.Version);
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "userName", documentData.userName);
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "currentLayer", documentData.mapObjectBag.layers.getCurrentLayer().name);
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "defaultLayer", documentData.mapObjectBag.layers.getDefaultLayer().name);
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "xMin", documentData.getCurrentBoundary().xMin + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "xMax", documentData.getCurrentBoundary().xMax + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "yMin", documentData.getCurrentBoundary().yMin + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "yMax", documentData.getCurrentBoundary().yMax + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "defaultSymbol", documentData.getDefaultSymbol());
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "cursorSelHalfSize", documentData.getTagStackControl().cursorSelectionHalfSize + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "srs", documentData.getSRS());
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "backColor", "" + documentData.getBackgroundColor());
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "flags", flags + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "primitivesCount", generatedItems.size() + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "highlightThick", documentData.mapObjectBag.highlightThickness + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "highlightColor", documentData.mapObjectBag.highlightColor.getRGB() + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "ghostColor", documentData.mapObjectBag.ghostColor.getRGB() + "");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "fetcherOn", documentData.isDynamicFetcherOn ? "1" : "0");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "objectsAutoGenerationStatus", documentData.objectsAutoGenerationStatus);
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "rasterQualityDrawing", documentData.mapObjectBag.rasterQualityDrawing ? "1" : "0");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "drawOutlineGlyphs", documentData.mapObjectBag.drawOutlineGlyphs ? "1" : "0");
			queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "ortoOn", documentData.mapObjectBag.isOrtoOn ? "1" : "0");
			
			
			// When the bag can paint a preview, it is scaled within the 200-pixel limits, encoded
			// as PNG and stored Base64 under printScreenImage. When paint returns null the
			// property is not written.
			BufferedImage orginalImage = documentData.mapObjectBag.paint(); 
			if (orginalImage != null){
				BufferedImage image = Toolkit.scaleImage(orginalImage, MAX_WIDTH_IMG_SCREEN_SHOT, MAX_HEIGHT_IMG_SCREEN_SHOT);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(image, "png", baos);
				byte[] bytes = baos.toByteArray();
				if (bytes != null){
					queryRunner.update("insert into DocumentProperty (name, value) values (?, ?)", "printScreenImage", Base64.encodeBytes(bytes));
				}

			}
			
			// Writes the single header row. Each boolean field becomes 1 or 0 to match the integer
			// columns.
			queryRunner.update("insert into GraphicsBaseHeader (cSName, curLinkID, description, drawGraphPnt, drawOrigVert, fileVer, frameIdent," 
				+ " frameIsRotated, frameLinkID, frameRotation, frameSection, mapSymbGraphic, mapTrueColors, noGiItem, scale, transpDesc) values (?, ?, ?, ?, ?, ?," +
					" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", documentData.header.cSName, documentData.header.curLinkID, documentData.header.description, documentData.header.drawGraphPnt ? 1 : 0,
					documentData.header.drawOrigVert ? 1 : 0, documentData.header.fileVer, documentData.header.frameIdent, documentData.header.frameIsRotated ? 1 : 0, 
					documentData.header.frameLinkID, documentData.header.frameRotation, documentData.header.frameSection ? 1 : 0, documentData.header.mapSymbGraphic ? 1 : 0,
					documentData.header.mapTrueColors ? 1 : 0, documentData.header.noGiItem, documentData.header.scale, documentData.header.transpDesc ? 1 : 0);
			
			List<GlyphFactory> fontsList = documentData.mapObjectBag.getGlyphFactories();
			int fontsSize = fontsList.size();
			for (int i = 0; i < fontsSize; i++) {
				queryRunner.update("insert into FontStyle (fontName, fontHeight, name, style) values (?, ?, ?, ?)", fontsList.get(i).getFontName(),
					fontsList.get(i).getFontHeight(), fontsList.get(i).getName(), fontsList.get(i).getStyle());
			}
			
			// Layers are written in the iteration order of layers.values. A layer without a line
			// definition stores an empty lineDef.
			Layers layersList = documentData.mapObjectBag.layers;
			Collection<Layer> layers = layersList.values;
			Iterator<Layer> iteratorLayer = layers.iterator();
			while (iteratorLayer.hasNext()){
				Layer layer = iteratorLayer.next();
				queryRunner.update("insert into Layer (color, description, name, state, width, zoom, lineDef) values (?, ?, ?, ?, ?, ?, ?)",
					layer.color.getRGB(), layer.description, layer.name, layer.state, layer.width, layer.zoom, layer.lineDef == null ? "" : layer.lineDef.getName());
			}
						
			List<GiGraphicsBaseLink> linksList = documentData.header.linkArr;
			int linksSize = linksList.size();
			for (int i = 0; i < linksSize; i++) {
				queryRunner.update("insert into GiGraphicsBaseLink (id, changeIdent, configName, frameIdent, frameRotation, identKERG, linkName, systematics)" +
					" values (?, ?, ?, ?, ?, ?, ?, ?)", linksList.get(i).id, linksList.get(i).changeIdent,
					linksList.get(i).configName, linksList.get(i).frameIdent, linksList.get(i).frameRotation,
					linksList.get(i).identKERG, linksList.get(i).linkName, linksList.get(i).systematics);
			}	
			
			// Object layers get ids 1..n by list position. Each layer's cookie must be a
			// MapObjectLayerCookie, or the cast fails and the save rolls back.
			List<ObjectLayer> objectLayers = documentData.getObjectLayers().getLayersList();
			for (int i = 0; i < objectLayers.size(); i++) {
				ObjectLayer layer = objectLayers.get(i);
				MapObjectLayerCookie cookie = (MapObjectLayerCookie)layer.cookie;
				queryRunner.update("insert into ObjectLayers (id, name, codename, geomLayer, textLayer, groupId, filter, linkId)" +
					" values (?, ?, ?, ?, ?, ?, ?, ?)", i + 1, layer.name, layer.codeName, layer.geomLayer != null ? layer.geomLayer.name : "", 
					layer.textLayer != null ? layer.textLayer.name : "", layer.groupId, cookie.filter, cookie.linkId);
				
			}
			
			int geometriesSize = generatedItems.size();
			for (int i = 0; i < geometriesSize; i++){
				GraphicsItem item = generatedItems.get(i);
				
				// A meta info row is written for any item whose meta info is non-null, keyed by
				// the item's handent. The object must be an ExtendedMetaInfo. A null type is
				// stored as 0.
				MainMetaInfo metaInfo = item.getMetaInfo();
				if (metaInfo != null){
					ExtendedMetaInfo extenedeMetaInfo = (ExtendedMetaInfo)metaInfo;
					queryRunner.update("insert into MetaInfo (id, objectId, linkId, addId, segNumber, typeOfObject, cfgId, identifier, counter, flags) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
						item.handent,  extenedeMetaInfo.getObjectId(), extenedeMetaInfo.getLinkId(), extenedeMetaInfo.getAddId(), 
						extenedeMetaInfo.getSegNumber(), extenedeMetaInfo.getType() != null ? extenedeMetaInfo.getType().getValue() : 0, extenedeMetaInfo.getCfgId(), extenedeMetaInfo.getIdentifier(),
						extenedeMetaInfo.getCounter(), extenedeMetaInfo.getFlags());
				}
				
				
				// Each item kind goes to its own table, and each matched item advances the
				// progress counter. Only the first matching branch runs, so a subtype's test must
				// come before its supertype's.
				if (item instanceof GraphicsItem.PatternHatch){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.PatternHatch patternHatch = (GraphicsItem.PatternHatch)item;
					// hatchDef is stored by name, or null when the hatch has no definition.
					queryRunner.update("insert into Hatch2D (handent, layer, color, hierarchy, hatchDef, lineWidth, scale, angle, height, indexForPatternShift)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, patternHatch.hatchDef != null ? patternHatch.hatchDef.getName() : null, patternHatch.lineWidth,
							patternHatch.scale, patternHatch.angle, patternHatch.height, patternHatch.indexForPatternShift);
					
					// Point rows use the array index as orderingNumber, starting at 0, and copy
					// each point's s value into the state column.
					PointExt2D[] points = patternHatch.points;
					for (int j = 0; j < points.length; j++) { 
						queryRunner.update("insert into Hatch2DPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}
				}
				else if (item instanceof GraphicsItem.SolidHatch){
					queryRunner.incrementProgrssBarCounterEvent();
					GraphicsItem.SolidHatch solidHatch = (GraphicsItem.SolidHatch)item;
					// A solid hatch without points writes no SolidHatch row. It is only logged at
					// CONFIG level.
					if (solidHatch.points != null){
						queryRunner.update("insert into SolidHatch (handent, layer, color, hierarchy, lineWidth, height)" +
							" values (?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(), 
							item.hierarchy, solidHatch.lineWidth, solidHatch.height);
					
						PointExt2D[] points = solidHatch.points;
						for (int j = 0; j < points.length; j++) {
							queryRunner.update("insert into SolidHatchPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
									item.handent, j, points[j].x, points[j].y, points[j].s);
						}	
					}
					else{
						DbManager.log.log(Level.CONFIG, "Hatch o identyfikatorze: " + item.handent + " nie posiada punktów i nie zostanie zapisany");
					}
					
				}
				else if (item instanceof GraphicsItem.Edge2D){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Edge2D edge2D = (GraphicsItem.Edge2D)item;
					// Edges without a line definition store BYLAYER as lineDef.
					queryRunner.update("insert into Edge2D (handent, layer, color, hierarchy, lineDef, lineWidth, scale, height, flags)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, edge2D.lineDef != null ? edge2D.lineDef.getName() : "BYLAYER", edge2D.lineWidth, edge2D.scale, edge2D.height, edge2D.flags);
										
					PointExt2D[] points = edge2D.points;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into Edge2DPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}	
				}
				else if (item instanceof GraphicsItem.Edge3D){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Edge3D edge3D = (GraphicsItem.Edge3D)item;
					queryRunner.update("insert into Edge3D (handent, layer, color, hierarchy, lineDef, lineWidth, scale, flags)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, edge3D.lineDef != null ? edge3D.lineDef.getName() : "BYLAYER", edge3D.lineWidth, edge3D.scale, edge3D.flags);
										
					PointExt3D[] points = edge3D.points;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into Edge3DPoints (fk_handent_id, orderingNumber, x, y, z, state) values (?, ?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].z, points[j].s);
					}	
				}
				else if (item instanceof GraphicsItem.EdgeSpline){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.EdgeSpline edgeSpline = (GraphicsItem.EdgeSpline)item;
					queryRunner.update("insert into EdgeSpline (handent, layer, color, hierarchy, lineDef, lineWidth, scale, height, flags)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, edgeSpline.lineDef != null ? edgeSpline.lineDef.getName() : "BYLAYER", edgeSpline.lineWidth, edgeSpline.scale, edgeSpline.height, edgeSpline.flags);
										
					PointExt2D[] points = edgeSpline.points;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into EdgeSplinePoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}	
				}
				else if (item instanceof GraphicsItem.Symbol){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Symbol symbol = (GraphicsItem.Symbol)item;
					// The symbol definition is stored by name, or null when getLocalSymbolDef
					// returns null.
					queryRunner.update("insert into Symbol (handent, layer, color, hierarchy, symbolDef, x, y, h, angle, scaleX, scaleY)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, symbol.getLocalSymbolDef() != null ? symbol.getLocalSymbolDef().getName() : null, symbol.x, symbol.y, symbol.h, 
									symbol.angle, symbol.scaleX, symbol.scaleY);
				}
				else if (item instanceof RasterItem){
					queryRunner.incrementProgrssBarCounterEvent();
					
					RasterItem raster = (RasterItem)item;
					// The raster's file path is stored as given by getFilePath. isAppDrawingRaster
					// becomes 1 or 0.
					queryRunner.update("insert into Raster (handent, layer, color, hierarchy, filePath, lineWidth, x, y, width, height, angle, pointSizeInX, pointSizeInY, transparentColor, flag, isAppDrawingRaster)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, raster.getFilePath(), raster.lineWidth, raster.x, raster.y, raster.width, raster.height, raster.angle,
							raster.pointSizeInX, raster.pointSizeInY, raster.transparentColor, raster.flag, raster.isAppDrawingRaster ? 1 : 0);
				}
				
				else if (item instanceof GraphicsItem.Text.Linear.Referenced.Padded){
					// Padded texts advance the progress counter twice, where other kinds advance
					// it once.
					queryRunner.incrementProgrssBarCounterEvent();
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Linear.Referenced.Padded linearReferencedPadded = (GraphicsItem.Text.Linear.Referenced.Padded)item;
					// padHandent is the pad item's handent, or -1 when getPad returns null. The
					// same holds for the other padded kinds.
					queryRunner.update("insert into TextLinearReferencedPadded (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, x, y, angle, rx, ry, padHierarchy, padHandent)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, linearReferencedPadded.config, linearReferencedPadded.fontStyleName, linearReferencedPadded.text,
							linearReferencedPadded.alignment, linearReferencedPadded.height, linearReferencedPadded.x, linearReferencedPadded.y,
							linearReferencedPadded.angle, linearReferencedPadded.rx, linearReferencedPadded.ry, linearReferencedPadded.padHierarchy, 
							linearReferencedPadded.getPad() != null ? linearReferencedPadded.getPad().handent : -1L);
				}
				
				else if (item instanceof GraphicsItem.Text.Linear.Referenced){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Linear.Referenced linearReferenced = (GraphicsItem.Text.Linear.Referenced)item;
					queryRunner.update("insert into TextLinearReferenced (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, x, y, angle, rx, ry)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, linearReferenced.config, linearReferenced.fontStyleName, linearReferenced.text,
							linearReferenced.alignment, linearReferenced.height, linearReferenced.x, linearReferenced.y,
							linearReferenced.angle, linearReferenced.rx, linearReferenced.ry);
				}
				
				else if (item instanceof GraphicsItem.Text.Linear.Padded){
					queryRunner.incrementProgrssBarCounterEvent();
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Linear.Padded linearPadded = (GraphicsItem.Text.Linear.Padded)item;
					queryRunner.update("insert into TextLinearPadded (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, x, y, angle, padHierarchy, padHandent)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, linearPadded.config, linearPadded.fontStyleName, linearPadded.text,
							linearPadded.alignment, linearPadded.height, linearPadded.x, linearPadded.y,
							linearPadded.angle, linearPadded.padHierarchy, linearPadded.getPad() != null ? linearPadded.getPad().handent : -1L);
				}
				
				else if (item instanceof GraphicsItem.Text.Linear){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Linear linear = (GraphicsItem.Text.Linear)item;
					queryRunner.update("insert into TextLinear (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, x, y, angle)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, linear.config, linear.fontStyleName, linear.text,
							linear.alignment, linear.height, linear.x, linear.y, linear.angle);
				}
				
				else if (item instanceof GraphicsItem.Text.Curved.Referenced.Padded){
					queryRunner.incrementProgrssBarCounterEvent();
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Curved.Referenced.Padded curvedReferencedPadded = (GraphicsItem.Text.Curved.Referenced.Padded)item;
					queryRunner.update("insert into TextCurvedReferencedPadded (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, rx, ry, padHierarchy, padHandent)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, curvedReferencedPadded.config, curvedReferencedPadded.fontStyleName, curvedReferencedPadded.text,
							curvedReferencedPadded.alignment, curvedReferencedPadded.height, curvedReferencedPadded.rx, curvedReferencedPadded.ry, curvedReferencedPadded.padHierarchy, 
							curvedReferencedPadded.getPad() != null ? curvedReferencedPadded.getPad().handent : -1L);
					
					// Curved texts write their verts array as point rows, with the index as
					// orderingNumber.
					PointExt2D[] points = curvedReferencedPadded.verts;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into TextCurvedReferencedPaddedPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}
				}
				
				else if (item instanceof GraphicsItem.Text.Curved.Referenced){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Curved.Referenced curvedReferenced = (GraphicsItem.Text.Curved.Referenced)item;
					queryRunner.update("insert into TextCurvedReferenced (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, rx, ry)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, curvedReferenced.config, curvedReferenced.fontStyleName, curvedReferenced.text,
							curvedReferenced.alignment, curvedReferenced.height, curvedReferenced.rx, curvedReferenced.ry);
					
					PointExt2D[] points = curvedReferenced.verts;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into TextCurvedReferencedPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}
				}
				
				else if (item instanceof GraphicsItem.Text.Curved.Padded){
					queryRunner.incrementProgrssBarCounterEvent();
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Curved.Padded curvedPadded = (GraphicsItem.Text.Curved.Padded)item;
					queryRunner.update("insert into TextCurvedPadded (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height, padHierarchy, padHandent)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, curvedPadded.config, curvedPadded.fontStyleName, curvedPadded.text,
							curvedPadded.alignment, curvedPadded.height, curvedPadded.padHierarchy, 
							curvedPadded.getPad() != null ? curvedPadded.getPad().handent : -1L);
					
					PointExt2D[] points = curvedPadded.verts;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into TextCurvedPaddedPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}
				}
				
				else if (item instanceof GraphicsItem.Text.Curved){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.Text.Curved curved = (GraphicsItem.Text.Curved)item;
					queryRunner.update("insert into TextCurved (handent, layer, color, hierarchy, config, fontStyleName, content, alignment, height)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(),
							item.hierarchy, curved.config, curved.fontStyleName, curved.text,
							curved.alignment, curved.height);
					
					PointExt2D[] points = curved.verts;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into TextCurvedPoints (fk_handent_id, orderingNumber, x, y, state) values (?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].s);
					}
				}
				
				else if (item instanceof GraphicsItem.PolyFace3D){
					queryRunner.incrementProgrssBarCounterEvent();
					
					GraphicsItem.PolyFace3D poly = (GraphicsItem.PolyFace3D)item;
					// Columns are listed in a different order from the CREATE TABLE statement.
					// Values follow this insert's column list: kind as its integer value, and both
					// visibility flags as 1 or 0.
					queryRunner.update("insert into PolyFace3D (handent, layer, color, hatchColor, hierarchy, lineWidth, kind, edgeVisible, hatchVisible)" +
							" values (?, ?, ?, ?, ?, ?, ?, ?, ?)", item.handent, item.layer.name, item.color.getRGB(), poly.hatchColor.getRGB(),
							item.hierarchy, poly.lineWidth, poly.kind.getValue(), poly.edgeVisible ? 1 : 0, poly.hatchVisible ? 1 : 0);
										
					PointExt3D[] points = poly.points;
					for (int j = 0; j < points.length; j++) {
						queryRunner.update("insert into PolyFace3DPoints (fk_handent_id, orderingNumber, x, y, z, state) values (?, ?, ?, ?, ?, ?)",
								item.handent, j, points[j].x, points[j].y, points[j].z, points[j].s);
					}
					
					Integer[] indexes = poly.indexes; 
					// Index rows are written only when the poly-face has an indexes array. Each
					// index gets state 0.
					if (indexes != null){
						for (int j = 0; j < indexes.length; j++)
							queryRunner.update("insert into PolyFace3DIndexes (fk_handent_id, orderingNumber, value, state) values (?, ?, ?, ?)",
									item.handent, j, indexes[j], 0);
						
					}
				}
			}
		
			queryRunner.stopProgressBarEvent();
			
			// Each WMS source's id is its position i in wmsSources. Every entry must be a
			// SourceWMS.
			if (documentData.mapObjectBag.wmsSources != null && documentData.mapObjectBag.wmsSources.size() > 0){
				for (int i = 0; i < documentData.mapObjectBag.wmsSources.size(); i++){
					SourceWMS wms = (SourceWMS)documentData.mapObjectBag.wmsSources.get(i);
					
					// Layer names and their index values are copied into parallel arrays, so
					// position j in one matches position j in the other.
					String[] wmsAllLayers = new String[wms.getWMSDef().allLayers.size()];
					long[] wmsAllLayersIndexes = new long[wms.getWMSDef().allLayers.size()];
					for (int j = 0; j < wms.getWMSDef().allLayers.size(); j++){
						wmsAllLayers[j] = wms.getWMSDef().allLayers.get(j).getName();	
						wmsAllLayersIndexes[j] = wms.getWMSDef().allLayers.get(j).index;	
					}
					
					int maxWidth = 0;
					int maxHeight = 0;
					
					// maxWidth and maxHeight are taken from the first layer only. They stay 0 when
					// the source has no layers.
					if (wms.getWMSDef().allLayers.size() > 0){
						maxWidth = wms.getWMSDef().allLayers.get(0).getMaxWidth();
						maxHeight = wms.getWMSDef().allLayers.get(0).getMaxHeight();
					}
					
					queryRunner.update("insert into WMSSource (id, name, coordinateSystem, wmsVersion, wmsMapURL, wmsFeatureInfoURL, wmsFeatureInfoFormat, imageFormat, url, status," +
							" hierarchy, xMin, yMin, xMax, yMax, maxWidth, maxHeight, zoomFrom, zoomTo, printable)" +
						" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", i, wms.getWMSDef().name, wms.getWMSDef().coordinateSystem,
						wms.getWMSDef().wmsVersion, wms.getWMSDef().wmsMapURL, wms.getWMSDef().wmsFeatureInfoURL, wms.getWMSDef().wmsFeatureInfoFormat,
						wms.getWMSDef().imageFormat, wms.getWMSDef().url, wms.getWMSDef().status.getValue(),
						wms.getWMSDef().hierarchy, wms.getWMSDef().boundary.xMin, wms.getWMSDef().boundary.yMin, wms.getWMSDef().boundary.xMax, wms.getWMSDef().boundary.yMax,
						maxWidth, maxHeight, wms.getWMSDef().zoomFrom, wms.getWMSDef().zoomTo, wms.getWMSDef().printable ? 1 : 0);
					
					// Layer rows are written only when the source has at least one layer.
					if (wmsAllLayers != null && wmsAllLayers.length > 0){
						
						// allQueryableLayers is a comma-separated string. It is split into an
						// array for the membership test below.
						StringTokenizer tokenizer = new StringTokenizer(wms.getWMSDef().allQueryableLayers, ",");
						String[] wmsAllQueryableLayers = new String[tokenizer.countTokens()];
						
						int k = 0;
						while (tokenizer.hasMoreTokens()){
							wmsAllQueryableLayers[k] = tokenizer.nextToken();
							k++;
						}
						
						for (int j = 0; j < wmsAllLayers.length; j++){
							boolean isActive = Toolkit.isNameOnList(wmsAllLayers[j], wms.getWMSDef().activeLayers);
							boolean isQueryable = Toolkit.isOnList(wmsAllLayers[j], wmsAllQueryableLayers);
							boolean isActiveQueryable = Toolkit.isNameOnList(wmsAllLayers[j], wms.getWMSDef().activeQueryableLayers);
							
							// The flag is the sum of three bits. For example, a layer that is
							// active and queryable but not active-queryable stores 1 + 2 = 3.
							queryRunner.update("insert into WMSLayer (wms_id, name, flag, indexNum)"+ 
								" values (?, ?, ?, ?)", i, wmsAllLayers[j], (isActive ? 1 : 0) + (isQueryable ? 2 : 0) + (isActiveQueryable ? 4 : 0), wmsAllLayersIndexes[j]);						
						}

					}
				}
			}
			
			// Custom symbols are written with ids that keep counting across all symbols, and the
			// child ids link to them as foreign keys. For example, if the first symbol has lines
			// with 3 and 4 vertices, the lines get ids 0 and 1 and their points get ids 0..6. The
			// next symbol's first line then gets id 2.
			if (documentData.customSymbolsStructure.size() > 0){
				Iterator<SymbolFile> iteratorSymbolStruct = documentData.customSymbolsStructure.values().iterator();
				int symbolCounter = 0;
				int textCounter = 0;
				int lineCounter = 0;
				int hatchCounter = 0;
				int ringCounter = 0;
				int pointRingCounter = 0;
				int pointLineCounter = 0;
				
				while (iteratorSymbolStruct.hasNext()){
					SymbolFile symbolStruct = iteratorSymbolStruct.next();
					
					// The symbol id is symbolCounter, which follows the iteration order of the
					// customSymbolsStructure map.
					queryRunner.update("insert into SymbolStructure (id, name, maxSize, topBoundary, bottomBoundary, leftBoundary, rightBoundary) values (?, ?, ?, ?, ?, ?, ?)", 
							symbolCounter, symbolStruct.getName(), symbolStruct.getMaximalSize(), symbolStruct.getTopBoundary(), symbolStruct.getBottomBoundary(),
								symbolStruct.getLeftBoundary(), symbolStruct.getRightBoundary());
					
					for (int i = 0; i < symbolStruct.getTexts().size(); i++){
						SymbolFile.Text text = symbolStruct.getTexts().get(i);
						queryRunner.update("insert into SymbolText (id, fk_symbol_struct_id, content, fontName, color, x, y, height, angle, justification, style)" + 
								" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", textCounter, symbolCounter, text.getContent(), text.getFontName(), text.getColor().getRGB(), 
								text.getPosition().getX(), text.getPosition().getY(), (double)text.getHeight(), (double)text.getAngle(), text.getJustification(), text.getStyle());
						textCounter++;
					}
					
					for (int i = 0; i < symbolStruct.getLineElements().size(); i++){
						SymbolFile.LineElement line = symbolStruct.getLineElements().get(i);
						queryRunner.update("insert into SymbolLine (id, fk_symbol_struct_id, color, width)" + 
								" values (?, ?, ?, ?)", lineCounter, symbolCounter, line.getColor().getRGB(), line.getLineWidth());
						
						// Each vertex row records both a global id and its position j within the
						// line.
						for (int j = 0; j < line.getVertices().size(); j++){
							SymbolFile.Vertex vertex = line.getVertices().get(j);
							queryRunner.update("insert into SymbolLinePoints (id, fk_symbol_line_id, orderingNumber, x, y)" + 
									" values (?, ?, ?, ?, ?)", pointLineCounter, lineCounter, j, vertex.getX(), vertex.getY());
							pointLineCounter++;
						}
						lineCounter++;
					}
					for (int i = 0; i < symbolStruct.getHatches().size(); i++){
						SymbolFile.HatchParsed hatch = symbolStruct.getHatches().get(i);
						
						queryRunner.update("insert into SymbolHatch (id, fk_symbol_struct_id, color)" + 
							" values (?, ?, ?)", hatchCounter, symbolCounter, hatch.getColor().getRGB());
						
						// Rings and their vertices use the same running counters. A ring's points
						// are numbered k from 0 within the ring, while pointRingCounter keeps
						// growing.
						for (int j = 0; j < hatch.getRings().size(); j++){
							SymbolFile.HatchParsed.Ring ring = hatch.getRings().get(j);
							
							queryRunner.update("insert into SymbolHatchRing (id, fk_symbol_hatch_id)" + 
								" values (?, ?)", ringCounter, hatchCounter);
							
							for (int k = 0; k < ring.getVertices().size(); k++){
								SymbolFile.Vertex vertex = ring.getVertices().get(k);
								queryRunner.update("insert into SymbolHatchRingPoints (id, fk_symbol_hatch_ring_id, orderingNumber, x, y)" + 
									" values (?, ?, ?, ?, ?)", pointRingCounter, ringCounter, k, vertex.getX(), vertex.getY());
								pointRingCounter++;
							}
							
							ringCounter++;
						}
						hatchCounter++;
					}
					symbolCounter++;
				}
			}
			
			// Custom lines get ids 0..n-1 in the iteration order of their map. The definition
			// column receives getContentLine.
			if (documentData.getGraphicsDef().getCustomLines().size() > 0){
				Iterator<LineParsed> iteratorLineStruct = documentData.getGraphicsDef().getCustomLines().values().iterator();
				int lineCounter = 0;
				
				while (iteratorLineStruct.hasNext()){
					LineParsed lineStruct = iteratorLineStruct.next();
					queryRunner.update("insert into LineStructure (id, name, description, definition)" + 
							" values (?, ?, ?, ?)", lineCounter, lineStruct.getName(), lineStruct.getDescription(), lineStruct.getContentLine());
					lineCounter++;
				}
			}
			
			// Hatch ids and element ids are separate running counters. Each element's fk_hatch_id
			// is the id of the hatch being written.
			if (documentData.getGraphicsDef().getCustomHatches().size() > 0){
				Iterator<HatchDef> iteratorHatchStruct = documentData.getGraphicsDef().getCustomHatches().values().iterator();
				int counter = 0;
				int counterElement = 0;
				
				while (iteratorHatchStruct.hasNext()){
					HatchDef struct = iteratorHatchStruct.next();
					queryRunner.update("insert into HatchStructure (id, name, description)" + 
							" values (?, ?, ?)", counter, struct.getName(), struct.getDescription());
					
					for (int i = 0; i < struct.lines.size(); i++){
						HatchDef.HatchElement element = struct.lines.get(i);
						
						// The parts array is stored as one string built by Tools.createStringList
						// with a comma separator.
						queryRunner.update("insert into HatchElement (id, fk_hatch_id, radAngle, xStart, yStart, deltaX, deltaY, parts)" + 
								" values (?, ?, ?, ?, ?, ?, ?, ?)", counterElement, counter, element.radAngle, element.xStart, element.yStart, 
									element.deltaX, element.deltaY, Tools.createStringList(element.parts, ',', (char)0, (char)0));
						
						counterElement++;
					}
					counter++;
				}
			}
		
			// Same reflection check as on load: colour pairs are written only when MapObjectBag
			// has a colorMapping field.
			if (Tools.containsField(MapObjectBag.class, "colorMapping")){
				ActiveColorsMap colors = documentData.mapObjectBag.colorMapping;
				Iterator<Integer> iterator = colors.keySet().iterator();
				
				while (iterator.hasNext()){
					Integer color = iterator.next();
					Integer mappedColor = colors.get(color);
					
					queryRunner.update("insert into ColorPrintMapping (baseColor, mappedColor)" + 
							" values (?, ?)", color.intValue(), mappedColor.intValue());
				}
			}
			
			// The commit makes the dropped tables, the rebuilt schema and all the inserts
			// permanent at once.
			statement.execute("commit");
			statement.close();
		}
		catch(Exception e){
			// The rollback undoes the drops and inserts of this save. Errors from the rollback or
			// the close are swallowed, so the original exception is the one passed on.
			if (statement != null) {
				try {
					statement.execute("rollback");
				} catch (SQLException ignored) {
				}
				try {
					statement.close();
				} catch (SQLException ignored) {
				}
			}
			throw new SavingSQLiteException(e, this);
		}
	}
	
	/**
	 * Closes any open connection and then deletes the database file.
	 */
	private void dropDatabase() throws SQLException 
	{
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
		
		File file = new File(absoluteLocation);
		
		if (file.exists())
			file.delete();
	}
	
	/**
	 * Runs every CREATE TABLE statement in order through the given runner. Each statement is a
	 * plain CREATE TABLE, so the database must not already contain any of these tables, or the
	 * first clash throws SQLException. The connection parameter is not used here.
	 */
	public void create(QueryRunner queryRunner, Connection connection) throws SQLException {
		queryRunner.update(QueryDocument);
		queryRunner.update(QueryHeader);
		queryRunner.update(QueryLinks);
		queryRunner.update(QueryFonts);
		queryRunner.update(QueryLayers);
		queryRunner.update(QueryMetaInfo);
		queryRunner.update(QuerySolidHatch);
		queryRunner.update(QuerySolidHatchPoints);
		queryRunner.update(QueryHatch2D);
		queryRunner.update(QueryHatch2DPoints);
		queryRunner.update(QueryEdge2D);
		queryRunner.update(QueryEdge2DPoints);
		queryRunner.update(QueryEdge3D);
		queryRunner.update(QueryEdge3DPoints);
		queryRunner.update(QueryEdgeSpline);
		queryRunner.update(QueryEdgeSplinePoints);
		queryRunner.update(QuerySymbol);
		queryRunner.update(QueryRaster);
		queryRunner.update(QueryTextLinear);
		queryRunner.update(QueryTextLinearReferenced);
		queryRunner.update(QueryTextLinearReferencedPadded);
		queryRunner.update(QueryTextLinearPadded);
		queryRunner.update(QueryTextCurved);
		queryRunner.update(QueryTextCurvedPoints);
		queryRunner.update(QueryTextCurvedReferenced);
		queryRunner.update(QueryTextCurvedReferencedPoints);
		queryRunner.update(QueryTextCurvedReferencedPadded);
		queryRunner.update(QueryTextCurvedReferencedPaddedPoints);
		queryRunner.update(QueryTextCurvedPadded);
		queryRunner.update(QueryTextCurvedPaddedPoints);
		queryRunner.update(QueryPolyFace3D);
		queryRunner.update(QueryPolyFace3DPoints);
		queryRunner.update(QueryPolyFace3DIndexes);
		
		queryRunner.update(QuerySymbolStructure);
		queryRunner.update(QuerySymbolText);
		queryRunner.update(QuerySymbolLine);
		queryRunner.update(QuerySymbolLineVertex);
		queryRunner.update(QuerySymbolHatch);
		queryRunner.update(QuerySymbolHatchRing);
		queryRunner.update(QuerySymbolHatchRingVertex);
		
		queryRunner.update(QueryLineStructure);
		queryRunner.update(QueryHatchStructure);
		queryRunner.update(QueryHatchElement);

		queryRunner.update(QueryWMSSource);
		queryRunner.update(QueryWMSLayer);
		queryRunner.update(QueryColorPrintMapping);
		queryRunner.update(QueryObjectLayers);
	}

	/**
	 * Reads the header row through the QueryRunner on the current connection.
	 */
	public GraphicsBaseHeader getHeader() throws SQLException {
		return queryRunner.getHeader();
	}
	
	/**
	 * Reads the stored user name through the QueryRunner.
	 */
	public String getUserName() throws SQLException {
		return queryRunner.getUser();
	}
	
	/**
	 * Writes the user name through the QueryRunner. Whether it runs inside a transaction depends
	 * on the QueryRunner.
	 */
	public void saveUserName(String userName) throws SQLException {
		queryRunner.saveUserName(userName);
	}
	
	/**
	 * Reads the header's link rows through the QueryRunner.
	 */
	public List<GiGraphicsBaseLink> getLinks() throws SQLException {
		return queryRunner.getLinks();
	}


	/**
	 * Returns the runner bound to the current connection. It is null before the first connect, and
	 * it changes whenever connect reopens the file.
	 */
	public QueryRunner getQueryRunner() {
		return queryRunner;
	}
	
	
	/**
	 * Returns the stored preview image as decoded by the QueryRunner.
	 */
	public BufferedImage getLastScreenShot() throws Exception {
		return queryRunner.getLastScreenShot();
	}
	
	
}
