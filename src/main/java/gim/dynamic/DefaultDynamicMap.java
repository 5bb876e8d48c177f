/*
 * Implements IDynamicMap by handing fetches and cache cleaning to the MapaAccess singleton.
 * getObjects fills graphicsItems and reports only the resulting count through objectNum; the size
 * and pack holders are left untouched. repaintClient switches the paint mode to Renew before
 * asking the document to repaint. The three state and status callbacks do nothing here.
 */
package gim.dynamic;

import gim.GimDefaultImpl;
import gim.MapaAccess;
import gim.adapter.GeometryList;
import gim.adapter.MapObjectBag;

public class DefaultDynamicMap implements IDynamicMap {
	
	public void getObjects(JobScheduler.JobFetch[] jobs,
						GeometryList graphicsItems,
						JobScheduler.IntHolder objectNum,
						JobScheduler.LongHolder objectSize,
						JobScheduler.LongHolder objectPack) {
	
		MapaAccess.getInstance().fetchObjects(jobs, graphicsItems);
		objectNum.value = graphicsItems.size();
	}
	
	public void getObject(int linkId,
						String identifier,
						GeometryList graphicsItems,
						JobScheduler.IntHolder objectNum,
						JobScheduler.LongHolder objectSize,
						JobScheduler.LongHolder objectPack) {
	
		// Unlike getObjects, this leaves every holder unchanged.
		MapaAccess.getInstance().fetchIdentifier(linkId, identifier, graphicsItems);
	}
	
	public boolean doCleanCache() {
		return MapaAccess.getInstance().doCleanCache();
	}
	
	public void repaintClient() {
		MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
		GimDefaultImpl.getInstance().getDocument().requestRepaint();
	}
	
	public void setConnectedState() {
	}
	
	public void setTransmitState() {
	}
	
	public void setStatInfo(String info) {
	}

}
