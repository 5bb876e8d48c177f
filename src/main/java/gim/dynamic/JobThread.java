/*
 * Runs a batch of scheduler jobs on its own thread against a dynamic map, gathering all results
 * into one geometry list and summing object count, size and pack. It then hands the totals, the
 * jobs, the list and itself back to the scheduler and marks each job completed.
 */
package gim.dynamic;

import gim.adapter.GeometryList;

public class JobThread extends Thread{
	
	private JobScheduler jobScheduler = null;
	private JobScheduler.Job[] jobs = null;
	private IDynamicMap dynamicMap = null;
	/**
	 * Volatile so that a setNotValid call made from another thread is seen by the running loop.
	 */
	private volatile boolean isValid = false;
	
	public JobThread(IDynamicMap iDynamicMap, JobScheduler scheduler, JobScheduler.Job[] jobs) {
		dynamicMap = iDynamicMap;
		jobScheduler = scheduler;
		this.jobs = jobs;
		this.isValid = true;
	}
	
	public void setNotValid() {
		isValid = false;
	}
	
	public boolean isValid() {
		return isValid;
	}
    
	public void run () {
		JobScheduler.IntHolder objectNum = new JobScheduler.IntHolder(0);
		JobScheduler.LongHolder objectSize = new JobScheduler.LongHolder(0);
		JobScheduler.LongHolder objectPack = new JobScheduler.LongHolder(0);
		GeometryList graphicsItems = new GeometryList();

		for (JobScheduler.Job s : jobs) {
			// Once invalidated, the remaining jobs are skipped, but the batch is still reported to
			// the scheduler and marked completed below.
			if (!isValid())
				continue;
	    	
			if(s instanceof JobScheduler.JobFetch) {
	    		dynamicMap.getObjects(new JobScheduler.JobFetch[]{(JobScheduler.JobFetch)s}, graphicsItems, objectNum, objectSize, objectPack);
	    	}
	    	else if(s instanceof JobScheduler.JobRefresh) {
	    		dynamicMap.getObject(((JobScheduler.JobRefresh)s).linkId, ((JobScheduler.JobRefresh)s).identifier, graphicsItems, objectNum, objectSize, objectPack);
	    	}
		}

    	if (jobScheduler != null)
    		jobScheduler.completeJobs(objectNum.value, objectSize.value, objectPack.value, jobs, graphicsItems, this);
    	
		for (JobScheduler.Job s : jobs)
			s.setCompleted();
	}

}
