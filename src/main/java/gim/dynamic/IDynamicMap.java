/*
 * Callbacks that JobScheduler uses to fetch map objects and report on a run. The fetch methods
 * fill a GeometryList and receive holders for count, raw size and packed size. The remaining
 * methods clean the cache, repaint, and signal transmit, connected and statistics states.
 */
package gim.dynamic;

import gim.adapter.GeometryList;

public interface IDynamicMap {

	public void getObjects(JobScheduler.JobFetch[] jobs,
						GeometryList graphicsItems,
						JobScheduler.IntHolder objectNum,
						JobScheduler.LongHolder objectSize,
						JobScheduler.LongHolder objectPack);
	public void getObject(int linkId,
						String identifier,
						GeometryList graphicsItems,
						JobScheduler.IntHolder objectNum,
						JobScheduler.LongHolder objectSize,
						JobScheduler.LongHolder objectPack);
	public boolean doCleanCache();
	public void repaintClient();
	public void setConnectedState();
	public void setTransmitState();
	public void setStatInfo(String info);
	
}
