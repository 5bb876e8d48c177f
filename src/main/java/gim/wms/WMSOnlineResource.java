package gim.wms;

/**
 * Zasób online WMS (element OnlineResource): typ parametru konstruktorów WMSService i WMSLayer;
 * żaden kod go nie tworzy ani nie czyta
 *
 */
public class WMSOnlineResource {
}
