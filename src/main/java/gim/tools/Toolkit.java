package gim.tools;

import gim.JavaToCBridge;
import gim.core.Boundary;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.wms.dialog.LayerDescription;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class Toolkit {

	/** logger data **/
	private static final Logger log = Logger.getLogger(Toolkit.class.getPackage().getName());


	/** 
	 * dla podanego obiektu File zwraca obiekt File tego samego typu (plik lub
	 * katalog) o podanej nazwie name.
	 * 
	 * @param file - ciąg znaków do zamienienia np. ścieżka wskazująca na plik 
	 * początkowy
	 * @param name - ciąg na który ma zastąpić nazwę (podstawę) file
	 * @return obiekt File końcowy
	 */
	public static File addReplaceName(File file, String name) {
		File parentDirectory = null;

		// A directory receives name inside itself. Any other file, including one that does not
		// exist, has its last path segment replaced. Example: /data/a.txt with b.txt gives
		// /data/b.txt.
		if (file != null && file.isDirectory()) { 
			parentDirectory = file; 
		} else if (file != null) {
			// '/' is tried first and '\\' only when no '/' occurs in the absolute path.
			int segIndex = file.getAbsolutePath().lastIndexOf('/');
			if (segIndex == -1) { 
				segIndex =  file.getAbsolutePath().lastIndexOf('\\'); 
			}

			if (segIndex != -1) {
				parentDirectory = new File(file.getAbsolutePath().substring(0, segIndex)); 
			}
		}

		File result = null;
		
		if (parentDirectory != null) { 
			result = new File(parentDirectory, name); 
		} else { 
			// A null file, or a path with no separator, yields a File for name alone.
			result = new File(name); 
		}

		return result;
	}

	/**
	 * funkcja kopiuje plik z podanej lokalizacji (in) do lokalizacji wskazanej w (out).
	 * @param in - skąd ma być skopiowany plik (pełna ścieżka)
	 * @param out - gdzie ma być skopiowany plik (plik docelowy lub katalog)
	 * @throws IOException
	 */
	public static void copyFile(File in, File out) throws IOException {
		// A directory target receives the source's own name.
		if (out.isDirectory()) { 
			out = addReplaceName(out, in.getName());
		}

		FileChannel inChannel = new	FileInputStream(in).getChannel();
		FileChannel outChannel = null;

		try {
			// An existing target file is truncated and overwritten.
			outChannel = new FileOutputStream(out).getChannel();
			long size = inChannel.size();
			long position = 0;
			while (position < size) {
				long count = inChannel.transferTo(position, size - position, outChannel);
				// A source that shrank while being copied gives 0 from its end on.
				if (count <= 0)
					break;
				position += count;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
	

	/**
	 * zwraca data w postaci tekstu wraz z przekazanym formatem
	 * @param time - liczba miliskeund
	 * @param pattern - forme daty
	 * @return String reprezentujący czas
	 */
	public static String formatDate(long time, String pattern) {
		return Toolkit.formatDate(new Date(time), pattern);
	}

	/**
	 * zwraca data w postaci tekstu wraz z przekazanym formatem
	 * @param time - data
	 * @param pattern - forme daty
	 * @return String reprezentujący czas
	 */
	public static String formatDate(Date time, String pattern) {
		// A new formatter is made per call and uses the default time zone and locale.
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		String result = dateFormat.format(time);
		return result;
	}

	/**
	 * funkcja zwraca łąncuch znaków reprezentujący przekazane ciągi łącznie z separatorems
	 * (bez usuwania pustych podełańcuchów)
	 * @param data - dane do połączenia w ciąg
	 * @param separator - lancuch oddzielający elementy
	 * @return złączony ciąg 
	 */
	public static String concate(String[] data, String separator) {
		return Toolkit.concate(data, separator, false);
	}

	/**
	 * funkcja zwraca łąncuch znaków reprezentujący przekazane ciągi łącznie z separatorems
	 * (metoda pozwala również na usunięcie pustych podełańcuchów)
	 * @param data - dane do połączenia w ciąg
	 * @param separator - lancuch oddzielający elementy
	 * @param removeEmptyItems
	 * @return złączony ciąg 
	 */
	public static String concate(String[] data, String separator, boolean removeEmptyItems) {
		StringBuilder sringBuilder = new StringBuilder();

		// With removeEmptyItems, null and blank items are dropped. A separator is written only
		// when the previous item was kept. Example: ["a","","b"] with "," gives "a,b", and
		// ["a",""] gives "a,". Without the flag, null items are written as "null". Null data gives
		// "".
		if (data != null && data.length > 0 && (!removeEmptyItems || (data[0] != null && data[0].trim().length() > 0))){
			sringBuilder.append(data[0]);
		}

		for (int index = 1; data != null && index < data.length; index++) {
			// A null separator joins the items with nothing between them.
			if (separator != null && (!removeEmptyItems || (data[index - 1] != null && data[index - 1].trim().length() > 0))) {
				sringBuilder.append(separator);
			}
			if (!removeEmptyItems || (data[index] != null && data[index].trim().length() > 0)) {
				sringBuilder.append(data[index]);
			}
		}

		return sringBuilder.toString();
	}

	/**
	 * funkcja zwraca sformatowany ciąg cyfr wraz z przekazanym formatem
	 * @param format - format liczby
	 * @param number - liczba
	 * @return sformatowany ciąg
	 */
	public static String formatDouble(String format, double number) {
		java.text.DecimalFormat decimalFormat = new DecimalFormat(format);
		String result = decimalFormat.format(number);
		return result;
	}

	/**
	 * funkcja zwraca ścieżkę wskazującą na .jar w którym aktualnie został uruchomiony projekt (nazwy pliku nie zwraca)
	 * @return - katalog z którego został uruchomiony .jar
	 */
	public static String getLoadedJarLocation() {
		java.net.URL jarLocation = JavaToCBridge.class.getProtectionDomain().getCodeSource().getLocation();
		String fileLocation = null;
		try {
			// A URL host, if present, is put before the path as "host:".
			fileLocation = (jarLocation.toURI().getHost() != null ? jarLocation.toURI().getHost() + ":" : "") + jarLocation.toURI().getPath();
		} catch (URISyntaxException e) {
			log.log(Level.CONFIG, "B\u010f\u017c\u02dd\u010f\u017c\u02dddny URL :" + jarLocation, e);
		}
		// Cuts at the last '/', so the jar file name itself is dropped.
		String jarDir = fileLocation.substring(0, fileLocation.lastIndexOf('/'));
		return jarDir;
	}

	/**
	 * stworzenie obiektu URL dla pliku znajdującego w podkatalogu względem adresu
	 * wyznaczającego katalog (np. "file://maps/" itp.)
	 * @param baseURI - np. "file://maps/" itp. (bez nazwy pliku)
	 * @param fileNameWithPostfix - nazwa pliku razem z podketalogiem 
	 * (jeżeli istnieje) np świat/ziemia.mvo
	 * @return - obiekt URL dla baseURI+fileNameWithPostfix
	 * (np. "file://maps/świat/ziemia.mvo")
	 * @throws java.net.URISyntaxException
	 * @throws java.net.MalformedURLException
	 */
	public static URL getURL(URI baseURI,  String fileNameWithPostfix) 
	throws URISyntaxException, java.net.MalformedURLException {
		// The path is joined with no separator added, so baseURI's path must end with '/'. This
		// constructor quotes characters that are illegal in a URI, such as spaces.
		URI uri = new URI(baseURI.getScheme(), 
				baseURI.getUserInfo(),
				baseURI.getHost(), baseURI.getPort(), 
				baseURI.getPath() + fileNameWithPostfix, 
				baseURI.getQuery(),
				baseURI.getFragment());
		return uri.toURL();
	}
	
	/**
	 * metoda modyfikuje konfigurację loggera tak aby rejestrować zdarzenia w konsoli
	 * z określonym poziomem wymagań
	 * @param level - poziom wymagań dla loggera "gim"
	 * @see java.util.logging.Level
	 */
	public static void configureLoggerAsConsoleOutput(java.util.logging.Level level) {
		// Sets the level on the "gim" logger, which child loggers such as "gim.tools" inherit.
		// Each call adds another handler, so calling it twice prints every record twice.
		java.util.logging.Logger workLogger = java.util.logging.Logger.getLogger("gim");
		
		ConsoleHandler consoleHandler = new ConsoleHandler();
		ParameterFormatter format = new ParameterFormatter("[%d]%M\n", "%M\n%T\n"); 
		consoleHandler.setFormatter(format);
		workLogger.setLevel(level);
		workLogger.addHandler(consoleHandler);
	}
	
	/**
	 * metoda modyfikuje konfigurację loggera tak aby rejestrować zdarzenia w pliku logowania
	 * o nazwie fileName z określonym poziomem wymagań
	 * @param level - poziom wymagań dla loggera "gim"
	 * @param fileName - nazwa pliku docelowego
	 * @see java.util.logging.Level
	 * @see java.util.logging.Logger
	 */
	public static void configureLoggerAsFileOutput(java.util.logging.Level level, String fileName) throws Exception {
		java.util.logging.Logger workLogger = java.util.logging.Logger.getLogger("gim");
		FileHandler fileHandler = null;
		
		try {
			ParameterFormatter fileFormat = new ParameterFormatter("[%d]%M\n", "%M\n%T\n"); 
			// FileHandler opens the file at once and may create a lock file beside it. A failure
			// is logged and then rethrown to the caller.
			fileHandler = new FileHandler(fileName);
			fileHandler.setLevel(level);
			fileHandler.setFormatter(fileFormat);
			workLogger.setLevel(level);
			workLogger.addHandler(fileHandler);
		} catch (SecurityException e) {
			log.log(Level.CONFIG, "Brak uprawnie\u010f\u017c\u02dd do zapisu pliku", e);
			throw e;
		} catch (IOException e) {
			log.log(Level.CONFIG, "Nie mo\u010f\u017c\u02ddna utworzy\u010f\u017c\u02dd pliku logu", e);
			throw e;
		}
	}
	
	/**
	 * metoda porównuje dwa obiekty Boundary, aby sprawdzić czy się różnią.
	 * @param b1 - pierwszy Boundary
	 * @param b2 - drugi Boundary
	 * @return - true gdy którakolwiek ze współrzędnych granicznych jest różna
	 */
	public static boolean boundariesDiffer(Boundary b1, Boundary b2) {
		// Compares exactly, with no tolerance. A NaN coordinate always counts as different.
		// Neither argument may be null.
		return b1.xMin != b2.xMin || b1.xMax != b2.xMax || b1.yMin != b2.yMin || b1.yMax != b2.yMax;
	}
	
	/**
	 * metoda wykonuje tzw. deep-copy obiektu PointExt3D
	 * @param points - wejściowa tablica PointExt3D[]
	 * @return PointExt3D[] - tablica-kopia points
	 */
	public static PointExt3D[] clone(PointExt3D[] points) {
		PointExt3D[] newPoints = null;
		if (points != null) {
			newPoints = new PointExt3D[points.length];
			for (int i = 0; i < points.length; i++) {
				// Null elements in the input are not allowed here.
				newPoints[i] = new PointExt3D(points[i].x, points[i].y, points[i].z, points[i].s);
			}
		}
		return newPoints;
	}
	
	/**
	 * metoda wykonuje tzw. deep-copy obiektu PointExt2D
	 * @param points - wejściowa tablica PointExt2D[]
	 * @return PointExt2D[] - tablica-kopia points
	 */
	public static PointExt2D[] clone(PointExt2D[] points) {
		PointExt2D[] newPoints = null;
		if (points != null) {
			newPoints = new PointExt2D[points.length];
			for (int i = 0; i < points.length; i++) {
				newPoints[i] = new PointExt2D(points[i].x, points[i].y, points[i].s);
			}
		}
		return newPoints;
	}
	
	/**
	 * metoda wykonuje deep-copy obiektu Integer
	 * @param points - wejściowa tablica Integer[]
	 * @return Integer[] - tablica kopia points
	 */
	public static Integer[] clone(Integer[] points) {
		Integer[] newPoints = null;
		if (points != null) {
			newPoints = new Integer[points.length];
			for (int i = 0; i < points.length; i++) {
				// The Integer references are copied as they are. Integer is immutable, so sharing
				// them has no effect on either array.
				newPoints[i] = points[i];
			}
		}
		return newPoints;
	}
	

	/**
	 * metoda sprawdza czy zadany obiekt jest jednym z typów GraphicsItem.Type
	 * @param item - elemnt będący rodzicem klas obiektów grficznych
	 * @return int - odpowiadająca wartość z wyliczeniowego typu GraphicsItem.Type
	 */
	public static int getType(GraphicsItem item) {
		// The first matching type wins, so this order decides the result for an item that matches
		// several values.
		if (item.isOfType(GraphicsItem.Type.SYMBOL.getValue())) {
			return GraphicsItem.Type.SYMBOL.getValue();
		} else if (item.isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue())) {
			return GraphicsItem.Type.EDGE_SPLINE.getValue();
		} else if (item.isOfType(GraphicsItem.Type.EDGE_2D.getValue())) {
			return GraphicsItem.Type.EDGE_2D.getValue();
		} else if (item.isOfType(GraphicsItem.Type.EDGE_3D.getValue())) {
			return GraphicsItem.Type.EDGE_3D.getValue();
		} else if (item.isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue())) {
			return GraphicsItem.Type.PATTERN_HATCH.getValue();
		} else if (item.isOfType(GraphicsItem.Type.SOLID_HATCH.getValue())) {
			return GraphicsItem.Type.SOLID_HATCH.getValue();
		} else if (item.isOfType(GraphicsItem.Type.TEXT.getValue())) {
			return GraphicsItem.Type.TEXT.getValue();
		} else if (item.isOfType(GraphicsItem.Type.RASTER.getValue())) {
			return GraphicsItem.Type.RASTER.getValue();
		} else if (item.isOfType(GraphicsItem.Type.POLYFACE3D.getValue())) {
			return GraphicsItem.Type.POLYFACE3D.getValue();
		}
		
		return GraphicsItem.Type.INVALIDE.getValue();
	}

	/**
	 * metoda analogiczna to concate(String[], String, boolean) z tym że działa z
	 * obiektem Set<String> 
	 * @param data - zbiór lańcuchów znaków do sklejenia
	 * @param separator - lancuch oddzielający elementy
	 * @param removeEmptyItems
	 * @return String - otrzymywana ze zbioru data
	 */
	public static String concate(Set<String> data, String separator, boolean removeEmptyItems) {
		// The order follows the set's iteration order.
		String[] dataTransformed = new String[data.size()];
		dataTransformed = data.toArray(dataTransformed);
		return concate(dataTransformed, separator, removeEmptyItems);
	}
	
	
	public static List<String> toStringList(List<LayerDescription> layers) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < layers.size(); i++) {
			res.add(layers.get(i).getName());
		}
		
		return res;
	}
	
	
	/**
	 * metoda analogiczna to concate(String[], String, boolean) z tym że działa z
	 * obiektem List<String> 
	 * @param data - zbiór lańcuchów znaków do sklejenia
	 * @param separator - lancuch oddzielający elementy
	 * @param removeEmptyItems
	 * @return String - otrzymywana ze zbioru data
	 */
	public static String concate(List<String> data, String separator, boolean removeEmptyItems) {
		String[] dataTransformed = new String[data.size()];
		dataTransformed = data.toArray(dataTransformed);
		return concate(dataTransformed, separator, removeEmptyItems);
	}
	
	/**
	 * metoda sprawdza czy lańcuch item występuje w liście list
	 * @param item - lańcuch do sprawdzenia
	 * @param list - lista lańcuchów
	 * @return boolean - true lańcuch item znaleziony na liście list
	 */
	public static boolean isOnList(String item, List<String> list) {
		// Null elements in the list are not allowed. A null item simply returns false.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * metoda sprawdza czy lańcuch item występuje w tablicy lańcuchów array
	 * @param item - lańcuch do sprawdzenia
	 * @param array - tablica lańcuchów
	 * @return boolean - true lańcuch item znaleziony w tablicy array
	 */
	public static boolean isOnList(String item, String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * metoda sprawdza czy lańcuch item występuje w liście deskryptorów warstw list
	 * @param item - lańcuch do sprawdzenia
	 * @param list - lista deskryptorów warstw
	 * @return boolean - true lańcuch item znaleziony na liście deskryptorów list
	 */
	public static boolean isNameOnList(String item, List<LayerDescription> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getName().equals(item)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * metoda ewentualnie skaluje obraz orginalImage w taki sposób aby ograniczyć go do 
	 * zadanej szerokości (maximalWidth) lub wysokości (maximalHeight)
	 * @param orginalImage - skalowany obraz
	 * @param maximalWidth - maksymalna szerokość w px
	 * @param maximalHeight - maksymalna wysokość w px	
	 * @return - przeskalowany obraz
	 */
	public static BufferedImage scaleImage(BufferedImage orginalImage, int maximalWidth, int maximalHeight) {
		int width = -1;
		int height = -1;
		
		boolean wasWidthChanged = false;
		boolean wasHeightChanged = false;
		
		// Only one bound is applied: width first, and height only when the width fits. An image
		// that fits both bounds is passed through with -1 for both sizes.
		if (orginalImage.getWidth() > maximalWidth) {
			width = maximalWidth;
			wasWidthChanged = true;
		} else if (orginalImage.getHeight() > maximalHeight) {
			height = maximalHeight;
			wasHeightChanged = true;
		}
		
		// wymiar o wartości ujemnej oznacza zachowanie proporcji obrazu
		if (wasWidthChanged) {
			// The unchanged dimension stays at -1, which getScaledInstance reads as "keep aspect
			// ratio". Example: for a 1000x500 image with a 400 width limit, width is 400 and
			// height is derived as 200.
			height =  (height * maximalWidth) / width;
		} else if (wasHeightChanged) {
			width = (width * maximalHeight) / height;
		}
		
		
		Image image = orginalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		// Determine the scaled image dimensions.
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// Create a buffered RGB image.
		BufferedImage scaledImage =  new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Draw the image onto the buffered image.
		Graphics2D g = scaledImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		// Finish with graphics context.
		if (g != null) { g.dispose(); }
		// Sharpen the image with a 3-by-3 kernel.
		Kernel kernelSharpen = new Kernel(3, 3,
				new float[] { 0f, -1f,  0f, -1f, 5f, -1f,  
				0f, -1f,  0f});
		// EDGE_NO_OP copies the one-pixel border unchanged.
		BufferedImageOp op = new ConvolveOp(kernelSharpen, ConvolveOp.EDGE_NO_OP, null);
		scaledImage = op.filter(scaledImage, null);

		return scaledImage;
	}
	
	/**
	 * metoda wyświetla okno komunikatu wyśrodkowane na ekranie
	 * @param parent - dialog do którego ma być dołączone prompt
	 * @param msg - treść promptu
	 * @param messageType - ikona scenariuszowa promptu (JOptionPane.* itp)
	 * @param optionType - rodzaj przycisków do wybrania (JOptionPane.* itp)
	 */
	public static void createScreenCenteredDialog(JDialog parent, String msg, int messageType, int optionType) {
		JOptionPane message = new JOptionPane(msg, messageType, optionType);	   
		// createDialog returns a modal dialog, so setVisible below blocks until it is closed. The
		// user's choice is not read.
		JDialog dialog = message.createDialog(parent, "Info");

		Dimension dlgSize = dialog.getPreferredSize();
		Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		
		dialog.setLocation((screenSize.width-dlgSize.width)/2, (screenSize.height-dlgSize.height)/2);
		dialog.setVisible(true);			
	}
	
	/**
	 * metoda przyjmuje tablicę String's i zwaraca ją w odwróconej kolejności
	 * @param array - tablica elementów String
	 * @return tablica String's w odwórconej kolejności
	 */
	public static String[] reverse(String[] array) {
		if (array != null) {
			String[] arrayR = new String[array.length];
			
			int counter = 0;
			for (int i = array.length - 1; i >= 0; i--) {
				arrayR[counter] = array[i];
				counter++;
			}
			return arrayR;
		}
		
		// A null input yields an empty array, never null.
		return new String[0];
	}
	
	
	/**
	 * metoda rzutuje listę elementów String na tablicę String's i zwraca ją w 
	 * odwróconej kolejności
	 * @param list - lista elementów String
	 * @return tablica String's w odwórconej kolejności
	 */
	public static String[] reverse(List<String> list) {
		if (list != null && list.size() > 0) {
			String[] arrayR = new String[list.size()];
			
			int counter = 0;
			for (int i = list.size() - 1; i >= 0; i--) {
				arrayR[counter] = list.get(i);
				counter++;
			}
			return arrayR;
		}
		
		// A null or empty list yields an empty array.
		return new String[0];
	}
	
	
	/**
	 * metoda odwraca kolejność kolorów: jeżli był RGB (0x0000FF - blue) to 
	 * wyjdzie BGR (0xFF0000) -> red
	 * @param key - kluczowy kolor do odwrócenia kolejności
	 * @return - odwrócony kolor
	 */
	public static Integer reverseColor(Integer key) {
		// Swaps the low and high bytes and keeps the middle byte. Bits above 24 are dropped.
		// Example: 0x123456 gives 0x563412. A null key throws on unboxing.
		return ((key&0xFF) << 16) | (key&0xFF00) | ((key&0xFF0000) >> 16);
	}

	
	/**
	 * metoda pobiera mapę kolorów i zamienia klucz oraz wartość z kolejności
	 * 0xRRGGBB na  0xBBGGRR
	 * @param colorMapping - mapa kolorów
	 * @return - odwrócona mapa kolorów
	 */
	public static Map<Integer, Integer> decodeColors(Map<Integer, Integer> colorMapping) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		
		for (Integer key : colorMapping.keySet()) {
			Integer value = colorMapping.get(key);
			// Keys are masked to 24 bits, so keys that differ only in the top byte collapse into
			// one entry. Which one survives depends on HashMap iteration order.
			result.put(Toolkit.reverseColor(key&0xffffff), 
					Toolkit.reverseColor(value&0xffffff));
		}
		
		return result;
	}
	
	/**
	 * metoda parsująca przekazny łąncuch znaków wg przekazanej ramki
	 * wyróżniającej
	 * @param input - łąncuch do parsowania 
	 * @param delimiter - ramka parsowania np "~" itp.
	 * @return - parsowany łąncuch znaków (jako List<String> /
	 * każdy z elementów tablicy List<String> to coś pomiędzy
	 * dwoma ramkami delimiter
	 * (np fsdf~dfsdgfsdg~fgsgsg => 
	 * (fsdf / dfsdgfsdg / fgsgsg)
	 */
	public static List<String> stringToList(String input, String delimiter) {
		List<String> result = new ArrayList<String>();
		// Every character of delimiter acts as a separator on its own, and empty tokens are
		// skipped. Example: "a~~b" with "~" gives [a, b].
		StringTokenizer tokenizer = new StringTokenizer(input, delimiter);
		
		while (tokenizer.hasMoreElements()) {
			String item = (String)tokenizer.nextElement();
			result.add(item);
		}
		
		return result;
	}
	
	/**
	 * metoda sortuje listę hierarchiczną obiektów IPrintItem list
	 * z uwagi na value zwracane przez IPrintItem.getPrintHierarchy()
	 * @param list - hierarchizowana lista elementów
	 */
	public static void sortIPrintItems(List<IPrintItem> list) {
		// Sorts ascending by print hierarchy, in place. The sort is stable, so items with equal
		// hierarchy keep their relative order. An unmodifiable list throws.
		Collections.sort(list, new Comparator<IPrintItem>() {
		    public int compare(IPrintItem o1, IPrintItem o2) {
		        return (o1.getPrintHierarchy() > o2.getPrintHierarchy() ? 1 : 
		        	(o1.getPrintHierarchy() < o2.getPrintHierarchy() ? - 1 : 0));
		    }
		});
	}
	
}
