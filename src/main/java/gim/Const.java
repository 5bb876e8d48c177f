package gim;

import java.awt.Color;

public class Const
{
	/** INVISIBLE_COLOR - color used for invisible items in graphics, ARGB (alpha canal insveible) */
	public static final Color INVISIBLE_COLOR  = new Color(0x03000000, true);

	/** BACKGROUND_COLOR - color used for background lines */
	public static final Color BACKGROUND_COLOR = new Color(0x02000000, true);

	/** LAYER_COLOR - color used for ItemType.Layer items */
	public static final Color LAYER_COLOR      = new Color(0x01000000, true);

  public static final byte    CODE_TYPE_UNKNOWN  = 0;
	public static final byte    CODE_TYPE_POINT    = 1;
	public static final byte    CODE_TYPE_LINE     = 2;
	public static final byte    CODE_TYPE_AREA     = 3;
	public static final byte    CODE_TYPE_TEXT     = 4;
  public static final byte    CODE_TYPE_INFO     = 5;
  /**
   * 127 is the largest value a byte can hold.
   */
  public static final byte    CODE_TYPE_RASTER   = 127;

  public static final int     EDI_POLYLINE_EDGE  = 1;
  public static final int     EDI_SPLINE_EDGE    = 2;

  /** one pixel equals binary 1/72 inch, measured in mm */
  public static final double    ONE_PIXEL_MM_SIZE  = 25.4 / 72; // 0,3527777777...;

  public static final int		PS_RECTANGLE	= 1; // publiczne obszary zawierają tylko figury rectangle
  public static final int		PS_CIRCLE   	= 2; // jak wyżej
  public static final int		PS_POLYGON  	= 3; // jak wyżej
  public static final int		PS_POINT    	= 4; // używane przy wskazywaniu tylko miejsca, tworzy wewętrzny prostokąt

  // flagi dla metody GgiDocument.getItemsIntersectsWithShape()
  public static final int   FILTER_ALL_TYPES  = 0x7FFF; // 15 bit set

  /**
   * Double.MIN_VALUE is the smallest positive double, not the most negative one, so this marker
   * lies just above zero.
   */
  public static final double  DOUBLE_NULL       = Double.MIN_VALUE;
  /**
   * A second null marker, distinct from DOUBLE_NULL; testing against one does not catch the other.
   */
  public static final double  DBL_NULL          = 1E30;
  public static final int		  DATA_NOT_SET      = 0;

  /**
   * Day comes first, so strings in this format do not sort chronologically.
   */
  public static final String  TIME_FORMAT_SHORT_INV_DATE = "dd-MM-yyyy";
  public static final String  TIME_FORMAT_TIME  = "HH:mm:ss";

  /** statas dla metody RetriveGraphicsState
   */
  public static final int EDI_SYSTEMATICS_STATE     =  1;
  public static final int EDI_SYSTEMATICS_PROVINCE  =  2;
  public static final int EDI_SYSTEMATICS_COUNTY    =  3;
  /**
   * Alias of COUNTY, so the two levels cannot be told apart by value.
   */
  public static final int EDI_SYSTEMATICS_DISTRICT  =  EDI_SYSTEMATICS_COUNTY;
  public static final int EDI_SYSTEMATICS_COMMUNE	  =  4;
  public static final int EDI_SYSTEMATICS_EXTENDS   =  5;
  /**
   * Alias of EXTENDS, so the two levels share the value 5.
   */
  public static final int EDI_SYSTEMATICS_GROUNDS	  =  EDI_SYSTEMATICS_EXTENDS;
  public static final int EDI_SYSTEMATICS_SHEET		  =  6;

  // rodzaje wektorów kierunkowych
  public static final int EDI_SND_UP   = 0;
  public static final int EDI_SND_RIGHT = 1;
  public static final int EDI_SND_DOWN = 2;
  public static final int EDI_SND_LEFT = 3;

    /**
     * Statusy wczytywania definicji symboli
     */
    public static final int SL_NO_SYMBOL = 0;
    public static final int SL_NO_SYMBOL_VISIBLE = 1;
    public static final int SL_LOADED = 2;

	/* Enumeration of possible values returned by some dialogs */
	public enum DialogReturnCode {
		SAVE, LOADED, CANCEL;

		/**
		 * Codes 0, 1 and 2 map to SAVE, LOADED and CANCEL; any other code, negative ones included,
		 * yields CANCEL.
		 */
		public static DialogReturnCode get(int intCode) {
			switch (intCode) {
			case 0:
				return SAVE;
			case 1:
				return LOADED;
			case 2:
				return CANCEL;
			default:
				return CANCEL;
			}
		}
	};

	public static final String	PRINTOUT_DIALOG_NAME	= "Konfiguracja wydruku mapy";
    public static final String  WMS_DIALOG_NAME         = "Menadżer serwisów WMS";

	public static final String  SOLID_HATCHNAME	    = "SOLID";
	public static final String  CONTINUOUS_LINENAME = "CONTINUOUS"; //NOI18N
    public static final String  BYLAYER_LINENAME    = "BYLAYER"; //NOI18N
    // Magic value -32768.
    public static final int BYLAYER_LINEWIDTH = -32768;

    public static final double DEFAULT_SYMBOL_WIDTH = 0.18;

    public static final String SPECIAL_LAYER_PREFIX = "$%_"; // NOI18N -> dla tego nie ma tłumaczenia
    /**
     * Built from SPECIAL_LAYER_PREFIX, so changing the prefix renames this layer too.
     */
    public static final String WMS_LAYER_NAME       = SPECIAL_LAYER_PREFIX + "WMS"; //NOI18N -> j.w

    public static final int IS_EDGE_AN_AREA = 0x02;

    public static final String INVALID_OBJECT_ID = "0";

    public static final int DEFAULT_SCALE = 1000;
    public static final String DEFAULT_SYMBOLS_SUB_DIR = "Symbols";     // NOI18N

    public static final String SYMBOL_DEF_FILE_EXT = "sdf";             // NOI18N

}
