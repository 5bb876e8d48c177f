package gim.wms;

import java.util.ArrayList;
import java.util.List;

/**
 * Reprezentuje żądaną warstwę WMS
 *
 */
public class WMSLayer extends WMSCommon {
	/**
	 * Krawędzi i szerokość geograficzna
	 */
	private WMSBoundingBox latLonBoundingBox;

	/**
	 * Dopuszczalne ramki dla bieżącej warstwy<br>
	 * Uwaga WMSBoundingBox.resx jest nullem
	 */
	private WMSBoundingBox boundingBox;

	/**
	 * Styl warzstwy
	 */
	private Object style;

	/**
	 * Lista podwarstów dla biezącej warztwy.
	 */
	private List<WMSLayer> layers;

	/**
	 * Utwórz puste dane o wartwie z niezaznaczonymi atrubutami
	 */
	public WMSLayer() {
		// Every field starts null except the sub-layer list, which is a new empty list, so
		// getLayers() on a default instance returns an empty list rather than null.
		this(null, null, null, null, null, null, null, null, new ArrayList<WMSLayer>(), null);
	}

	/**
	 * Utwórz metadane z określonymi wartościami
	 *
	 * @param name             nazwa warzstwy
	 * @param title            tytuł warzstwy
	 * @param abstr            opis warzstwy
	 * @param keywordsList     lista słów kluczowych
	 * @param srs              lista SRS
	 * @param latLonBoundingBox Krawędzi i szerkość geograficzna
	 * @param boundingBox      Dopuszczalne ramki dla bieżącej warstwy - Uwaga WMSBoundingBox.resx jest nullem
	 * @param style            Ustawienia stylu dla bieżacej warzstwy
	 * @param layers           Lista podwarstw
	 * @param onlineResources  Zasób online
	 */
	public WMSLayer(final String name, final String title, final String abstr, final List<String> keywordsList, //
					final List<String> srs, //
					final WMSBoundingBox latLonBoundingBox, //
					final WMSBoundingBox boundingBox, final Object style, //
					final List<WMSLayer> layers, final WMSOnlineResource onlineResources) {
		// Name, title, abstract, keywords, SRS list and online resource are kept by WMSCommon;
		// this class stores only the layer-specific fields.
		super(name, title, abstr, keywordsList, srs, onlineResources);

		this.latLonBoundingBox = latLonBoundingBox;
		this.boundingBox = boundingBox;
		this.style = style;
		// The list is stored by reference, so later changes made by the caller through the same
		// list show up in this layer.
		this.layers = layers;
	}

	/**
	 * Pobiera zawartość latLonBoundingBox dla bieżącej warstwy.
	 *
	 * @return wartość LatLonBoundingBox
	 */
	public WMSBoundingBox getLatLonBoundingBox() {
		return latLonBoundingBox;
	}

	/**
	 * Ustawia latLonBoundingBox na bieżącą warstwę.
	 *
	 * @param latLonBoundingBox dane nowej latLonBoundingBox
	 */
	public void setLatLonBoundingBox(final WMSBoundingBox latLonBoundingBox) {
		this.latLonBoundingBox = latLonBoundingBox;
	}

	/**
	 * Pobiera zawartość ramki granicznej dla bieżącej warstwy.
	 *
	 * @return boundingBox zawartość okna
	 */
	public WMSBoundingBox getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Ustawia boundingBox na bieżącą warstwę.
	 *
	 * @param boundingBox dane nowego boundingBox
	 *                    <p/>
	 *                    Uwaga WMSBoundingBox.resx jest nullem
	 */
	public void setBoundingBox(final WMSBoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	/**
	 * Pobiera zawartość stylu dla bieżącej warstwy
	 *
	 * @return styl returns
	 */
	public Object getStyle() {
		return style;
	}

	/**
	 * Ustaw styl dla bieżącej warstwy
	 *
	 * @param style
	 */
	public void setStyle(final Object style) {
		this.style = style;
	}

	/**
	 * Pobiera listę podwarstw dla bieżącej warstwy
	 *
	 * @return lista podwarstw
	 */
	public List<WMSLayer> getLayers() {
		return layers;
	}

	/**
	 * Ustaw listę podwarstw dla bieżącej warstwy
	 *
	 * @param layers zawiera listę podwarstów
	 */
	public void setLayers(final List<WMSLayer> layers) {
		this.layers = layers;
	}

	@Override
	public String toString() {
		// Sub-layers are left out, so printing a layer never recurses into its nested layers.
		return getClass().getSimpleName() + "[" + super.toString() + //
				", latLonBoundingBox=" + latLonBoundingBox + ", boundingBox=" + boundingBox + //
				", style=" + style + "]";
	}
}
