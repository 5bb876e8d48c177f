/*
 * Schedules background fetching of map objects for the visible area. viewChanged and
 * preparePrintoutJobs drop pending fetch jobs, work out for each active layer group which parts of
 * the view are not yet fetched, and queue JobFetch jobs for them. A single WorkingThread
 * dispatcher then hands batches of jobsPerThread jobs to JobThread workers, up to
 * maxParallelThreads at once. completeJobs, called with a finished JobThread, records the fetched
 * boundaries on the group and adds the graphics. Once no jobs or threads remain, it ends the
 * dispatcher and publishes a statistics summary. The job and thread lists are guarded by this
 * object's monitor.
 */
package gim.dynamic;

import gim.GimDefaultImpl;
import gim.adapter.GeometryList;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.tools.ViewChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

public class JobScheduler implements ViewChangedListener {

	private static final Logger log = Logger.getLogger(JobScheduler.class.getPackage().getName());
	
    /**
     * Mutable int box, so IDynamicMap fetch calls can hand back a count through a parameter;
     * LongHolder does the same for sizes.
     */
    public static class IntHolder {
        public int value;
        public IntHolder( int newValue) { value = newValue; }
    }
    
    public static class LongHolder {
        public long value;
        public LongHolder( long newValue) { value = newValue; }
    }
	
	/**
	 * One fetch request for a layer group. completeJobs uses groupId to find the
	 * ObjectLayersGroup, the cookies name the layers to fetch, and boundaries are the areas that
	 * get recorded on the group as fetched.
	 */
	public static class LayerBoundary {
		public short groupId;
		public ObjectLayerCookie[] objectLayerCookies;
		public FlaggedBoundary[] boundaries;
		public LayerBoundary(short groupId, ObjectLayerCookie[] objectLayerCookies, FlaggedBoundary[] boundaries) {
			this.groupId = groupId;
			this.objectLayerCookies = objectLayerCookies;
			this.boundaries = boundaries;
		}
		public FlaggedBoundary[] getBoundaries() {
			return boundaries;
		}
		public ObjectLayerCookie[] getCookies() {
			return objectLayerCookies;
		}
	}
	
	/**
	 * Base of all queued work. Its completion flag is what refreshJob polls to learn that its
	 * JobRefresh has finished or been cancelled.
	 */
	public abstract static class Job {
		
		private volatile boolean isCompleted = false;
		
		public synchronized boolean isCompleted() {
			return isCompleted;
		}
		
		public synchronized void setCompleted() {
			isCompleted = true;
		}
		
	}
	
	/**
	 * sourceBoundary is the previous view and targetBoundary the view that caused the job. addJobs
	 * uses sourceBoundary to fold a newer view into a job that is still waiting; jobs built in
	 * createJobs have a null sourceBoundary.
	 */
	public static class JobFetch extends Job {
		public LayerBoundary layerBoundary;
		public FlaggedBoundary sourceBoundary;
		public FlaggedBoundary targetBoundary;
		public JobFetch(LayerBoundary layerBoundary, FlaggedBoundary sourceBoundary, FlaggedBoundary targetBoundary) {
			this.layerBoundary = layerBoundary;
			this.sourceBoundary = sourceBoundary;
			this.targetBoundary = targetBoundary;
		}
		/**
		 * Replaces the boundaries on the referenced LayerBoundary object itself, so every job or
		 * caller holding that same LayerBoundary sees the change.
		 */
		public void setJob(FlaggedBoundary[] boundaries, FlaggedBoundary sourceBoundary, FlaggedBoundary targetBoundary) {
			layerBoundary.boundaries = boundaries;
			this.sourceBoundary = sourceBoundary;
			this.targetBoundary = targetBoundary;
		}
	}
	
	/**
	 * Request to fetch a single object by link id and identifier. refreshJob blocks until this job
	 * is marked completed.
	 */
	public static class JobRefresh extends Job {
		
		public int linkId;
		public String identifier;
		
		public JobRefresh(int linkId, String identifier) {
			this.linkId = linkId;
			this.identifier = identifier;
		}
		
	}
	
    /**
     * Jobs queued and not yet handed to a thread; getJobs removes them as they are dispatched.
     */
    private Collection<Job> jobs;
    /**
     * JobThreads that have been started and not yet reported through completeJobs.
     */
    private Collection<JobThread> threads;
    
    /**
     * These are static, so setParams on any scheduler changes the batch size and the thread limit
     * for all schedulers. The dispatcher re-reads them on every loop pass.
     */
    public static int jobsPerThread = 1;
    public static int maxParallelThreads = 1;

	public static String msgCheckAvailMem = "Czy można wyczyścić bufor mapy? Czynność wiąże się z utratą redakcji wykonaną na rysunku!";
	
    /**
     * Fractions of the maximum heap used by MemoryManager: below High a GC is forced, and below
     * Low the map cache is cleared.
     */
    public static double HighAvailToMaxMemRatio = 0.40;
    public static double LowAvailToMaxMemRatio = 0.20;
	
	/**
	 * The object layers are emptied only when there is no dynamic map or when its doCleanCache
	 * returns true. dynamicMap is read at the time of cleaning, by which point the constructor has
	 * set it.
	 */
	public MemoryManager memoryManager = new MemoryManager(new IMemoryCleaner() {
		public void clearMemory() {
			if(dynamicMap == null || dynamicMap.doCleanCache()){
                GimDefaultImpl.getInstance().deleteItemsFromObjectLayers();
            }

		}
	}, HighAvailToMaxMemRatio, LowAvailToMaxMemRatio, true);
    
    /**
     * The running dispatcher. It is volatile because the dispatcher loop polls it without locking,
     * while other threads clear it to stop that loop.
     */
    private volatile WorkingThread workingThread;
    private IDynamicMap dynamicMap;

    /**
     * Totals for one dispatch run. restartJobsAndThreads resets them and completeJobs reports them
     * when the run finishes.
     */
    private int objectCount;
    private long objectSize;
    private long objectPack;
    private long startTime;
    /**
     * Formats a duration as minutes:seconds:fraction. The constructor sets GMT so that a Date
     * built from a millisecond duration shows no time zone offset.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss:SS");
	
    /**
     * Dispatcher thread. It busy-polls the job list under short locks instead of waiting on a
     * monitor.
     */
    private class WorkingThread extends Thread {

        private JobScheduler threadScheduler;
        
        public WorkingThread(JobScheduler threadScheduler) {
            this.threadScheduler = threadScheduler;
        }

        public void run() {
            
            // Loops until endWorkingThread has cleared workingThread or a newer dispatcher has
            // replaced it. It spins with yield while the thread limit is reached.
            while (workingThread == this) {
                // Each batch goes to a new JobThread. The thread is registered before it starts,
                // so the next pass already counts it against the limit and completeJobs can never
                // remove it before it is added.
                if (getJobsCount() > 0 && getThreadCount() < maxParallelThreads) {
                    dynamicMap.setTransmitState();
                    Job[] threadedJobs = getJobs();
                    JobThread jobThread = new JobThread(dynamicMap, threadScheduler, threadedJobs);
                    addThread(jobThread);
                    jobThread.start();
                } else {
                	yield();
                }
            }
            
        }
    }
    
    public JobScheduler(IDynamicMap dynamicMap) {
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        jobs = new ArrayList<>();
        threads = new ArrayList<>();
        workingThread = null;
    	this.dynamicMap = dynamicMap;
    }
    
    public void setParams(int maxParallelThreads, int jobsPerThread) {
        JobScheduler.maxParallelThreads = maxParallelThreads;
        JobScheduler.jobsPerThread = jobsPerThread;
    }

    /**
     * Starts a dispatcher and resets the run totals only when none is running; otherwise the
     * running loop simply picks up the new jobs. Every caller holds this object's monitor, so two
     * dispatchers are not started at once.
     */
    private void restartJobsAndThreads() {
        if (workingThread == null) {
            startTime = System.currentTimeMillis();
            objectCount = 0;
            objectSize = 0;
            objectPack = 0;
            workingThread = new WorkingThread(this);
            workingThread.start();
        }
    }
    
    public synchronized void addThread(JobThread jobThread) {
        threads.add(jobThread);
    }

    /**
     * Merges requested layers into pending fetch jobs. A pending JobFetch that shares any cookie
     * key with a requested layer is updated in place rather than queued again. Only layers with no
     * such match get a new JobFetch from oldBoundary to newBoundary.
     */
    public synchronized void addJobs(LayerBoundary[] layerBoundaries, FlaggedBoundary newBoundary, FlaggedBoundary oldBoundary) {
    	
    	for (int idx = 0; idx < layerBoundaries.length; idx++) {
    		LayerBoundary tCodeCurrentBoundary = layerBoundaries[idx];
    		boolean isOnJobList = false;

			for (Iterator iterator = jobs.iterator(); iterator.hasNext();) {
				Job job = (Job)iterator.next(); 
				if (job instanceof JobFetch) {
					JobFetch jobFetch = (JobFetch)job;
					for (int jdx = 0; jdx < jobFetch.layerBoundary.objectLayerCookies.length; jdx++) {
						ObjectLayerCookie jobObjectLayerCookie = jobFetch.layerBoundary.objectLayerCookies[jdx];
						for (int kdx = 0; kdx < tCodeCurrentBoundary.objectLayerCookies.length; kdx++) {
							ObjectLayerCookie objectLayerCookie = tCodeCurrentBoundary.objectLayerCookies[kdx];
							if (jobObjectLayerCookie.getKey().equals(objectLayerCookie.getKey())) {
								isOnJobList = true;
								// The result of computeDiff against the job's earlier view decides
								// the update. A non-null result replaces the job's boundaries with
								// copies of the returned pieces; null resets the job to the
								// requested boundaries and to the old-to-new view pair.
								FlaggedBoundary[] boundaries = newBoundary.computeDiff( jobFetch.sourceBoundary );
								if (boundaries != null) {
									// Each piece is copied into a new FlaggedBoundary, so the job
									// does not share objects with the returned array.
									jobFetch.layerBoundary.boundaries = new FlaggedBoundary[boundaries.length];
									for (int idxBdry = 0; idxBdry < boundaries.length; idxBdry++) {
										jobFetch.layerBoundary.boundaries[idxBdry] = new FlaggedBoundary(boundaries[idxBdry].xMin, boundaries[idxBdry].yMin, boundaries[idxBdry].xMax, boundaries[idxBdry].yMax, boundaries[idxBdry].flag);
									}
								} else {
									jobFetch.setJob(tCodeCurrentBoundary.boundaries, oldBoundary, newBoundary);
								}
							}
						}
					}
				}
			}
    		if (!isOnJobList) {
    			jobs.add(new JobFetch(tCodeCurrentBoundary, oldBoundary, newBoundary));
			}
    	}

        // Runs even when every layer was merged into an existing job, because it only starts a
        // dispatcher when none is running.
        restartJobsAndThreads();
    
    }

    /**
     * Drops each pending job that maps to a non-null value in badJobs. A null or empty map leaves
     * the queue as it is.
     */
    public synchronized void removeJobs(Map badJobs) {
        if (badJobs != null && badJobs.size() > 0) {
            for (Iterator iterator = jobs.iterator(); iterator.hasNext(); ) {
            	Object job = iterator.next();
            	if (badJobs.get(job) != null) {
                    iterator.remove();
            	}
            }
        }
    }
    
    /**
     * Called once for each finished JobThread. If cancellation has marked the thread not valid,
     * its results are discarded. The thread is still removed and its counters still added, so the
     * run can still end and report.
     */
    public synchronized void completeJobs(int objectCount, long objectSize, long objectPack, 
    		Job[] completedJobs, GeometryList graphicsItems, JobThread jobThread) {
    	if(jobThread.isValid()) {
    		ObjectLayers layers = GimDefaultImpl.getInstance().getDocument().getObjectLayers();
    		for(int idx = 0; idx < completedJobs.length; ++idx) {
    			Job completedJob = completedJobs[idx];
    			if (completedJob instanceof JobFetch) {
					JobFetch jobFetch = (JobFetch)completedJob;
    				// The group is looked up by id at completion time; if no group has that id any
    				// more, the boundaries are skipped.
    				ObjectLayers.ObjectLayersGroup objectLayersGroup = layers.getObjectLayersGroupsMap().get(new Short(jobFetch.layerBoundary.groupId));
    				if (objectLayersGroup != null) {
        				// Recording these boundaries on the group is what lets getNewBoundaries
        				// skip the areas on later view changes.
        				objectLayersGroup.addBoundaries(jobFetch.layerBoundary.boundaries);
    				}
    		
    			}
    		}
    		if(graphicsItems.size() > 0) {
	    		addGraphicsItems(graphicsItems);
	    		dynamicMap.repaintClient();
    		}
    	}
    	threads.remove(jobThread);
        // Ending the dispatcher here, while the monitor is held, means any job queued afterwards
        // starts a fresh run through restartJobsAndThreads.
        if(jobs.size()==0 && getThreadCount()==0) {
            endWorkingThread();
        }
        if (objectCount > 0) {
            this.objectCount += objectCount;
            this.objectSize += objectSize;
            this.objectPack += objectPack;
        }        
        // HTML summary of the finished run. The rate uses the packed size when packing was
        // reported, otherwise the raw size. Example: raw 200000 and packed 50000 give gain 100 -
        // round(25.0) = 75%, and over 2000 ms the rate is round(50000 / 1024 / 2.0) = 24 kBs.
        if(jobs.size()==0 && getThreadCount()==0) {
            long durationTime = System.currentTimeMillis() - startTime;
            String info = "<html><body>objects [ "+this.objectCount+" ] time [ "+timeFormat.format(new Date(durationTime))+" ]";
            info += "<BR>raw [ "+this.objectSize+" ]";
            if (this.objectPack > 0) {
                info += " packed [ "+this.objectPack+" ] gain [ <B>"+(100 - Math.round(this.objectPack / (this.objectSize + 0.0) * 100.0))+"</B>% ]";
            }
            info += "<BR>rate [ <B>"+Math.round(((this.objectPack > 0)?this.objectPack:this.objectSize) / 1024.0 / (durationTime / 1000.0))+"</B> kBs ]";
            info += "<BR>max [ <B>"+Math.round(Runtime.getRuntime().maxMemory()/(1024L*1024L))+"</B> MB ] total [ <B>"+Math.round(Runtime.getRuntime().totalMemory()/(1024L*1024L))+"</B> MB ] free [ <B>"+Math.round(Runtime.getRuntime().freeMemory()/(1024L*1024L))+"</B> MB ] ";
            info += "</body></html>";
            dynamicMap.setConnectedState();
            dynamicMap.setStatInfo(info);
        }
    }
    
    /**
     * Takes up to jobsPerThread jobs from the front of the queue and fills the array from its end,
     * so a batch holds them in reverse order. Example: queue [A, B, C] with jobsPerThread 2 yields
     * [B, A] and leaves [C].
     */
    private synchronized Job[] getJobs() {
	int jobsCount = jobs.size() >= jobsPerThread ? jobsPerThread : jobs.size();
        Job[] retJobs = new Job[jobsCount];
        for (Iterator iterator = jobs.iterator(); iterator.hasNext() && jobsCount > 0; ) {
            Job job = (Job)iterator.next(); 
            jobsCount--;
            retJobs[jobsCount] = job;
            iterator.remove();
        }
        return retJobs;
    }

    /**
     * Clearing workingThread makes the dispatcher loop exit after its current pass.
     */
    private void endWorkingThread() {
        workingThread = null;
        MapObjectBag mapObjectBag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
    	if(mapObjectBag != null && mapObjectBag.coordinateSystem != null) {
        }
    }

    /**
     * Synchronized so that the unsynchronized dispatcher loop reads the lists under the monitor.
     */
    private synchronized int getJobsCount() {
        return jobs.size();
    }

    private synchronized int getThreadCount() {
        return threads.size();
    }

    /**
     * Blocks until the current dispatcher ends, that is until the run finishes or is cancelled.
     * The field is read once, so a concurrent clearing cannot turn the join into a call on null.
     * An interrupt restores the flag and returns early.
     */
    public void waitForThread() {
        try {
            WorkingThread thread = workingThread;
            if (thread != null) {
                thread.join();
            }    
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    // Returns the parts of newBoundary not yet covered by the already fetched boundaries
    private List<FlaggedBoundary> getNewBoundaries(Collection<FlaggedBoundary> oldObjectLayersGroupBoundaries, FlaggedBoundary newBoundary) {
        // Starts from the whole view. For each already fetched boundary, every piece that
        // computeDifference changes is replaced by the pieces it returns, and a null result drops
        // the piece as fully covered. Pieces added this way are not compared again with the same
        // old boundary, and the loop stops early once nothing is left.
        List<FlaggedBoundary> newObjectLayersGroupBoundaries = new ArrayList<>();
        newObjectLayersGroupBoundaries.add(newBoundary);
        for (Iterator oldObjectLayersGroupBoundariesIterator = oldObjectLayersGroupBoundaries.iterator(); oldObjectLayersGroupBoundariesIterator.hasNext(); ) {
            FlaggedBoundary oldObjectLayersGroupBoundary = (FlaggedBoundary)oldObjectLayersGroupBoundariesIterator.next();
            for (int idxBoundary = newObjectLayersGroupBoundaries.size() - 1; idxBoundary >= 0; idxBoundary--) {
                FlaggedBoundary newObjectLayersGroupBoundary = newObjectLayersGroupBoundaries.get(idxBoundary);
                FlaggedBoundary[] newBoundaries = FlaggedBoundary.computeDifference(newObjectLayersGroupBoundary, oldObjectLayersGroupBoundary);
                // A single returned element that is the very same piece means there was no
                // overlap, so the piece stays.
                if (newBoundaries == null || newBoundaries.length > 1 || newBoundaries[0] != newObjectLayersGroupBoundary) {
                    newObjectLayersGroupBoundaries.remove(idxBoundary);
                    if (newBoundaries != null) {
                        for (int idxNew = 0; idxNew < newBoundaries.length; idxNew++) {
                            newObjectLayersGroupBoundaries.add(newBoundaries[idxNew]);
                        }
                    }
                }
            }
            if (newObjectLayersGroupBoundaries.size() == 0) {
                break;
            }
        }
        return newObjectLayersGroupBoundaries;
    }
    
    /**
     * When computeUnion returns true for a pair, the right piece is removed and i steps back. The
     * same left piece is then compared again against all pieces that remain.
     */
    private void aggregateBoundaries(List<FlaggedBoundary> boundaries) {
        for (int i = 0; i < boundaries.size(); i++) {
            FlaggedBoundary lhsBoundary = boundaries.get(i);
            for (int j = i + 1; j < boundaries.size(); j++) {
                FlaggedBoundary rhsBoundary = boundaries.get(j);
                if (FlaggedBoundary.computeUnion(lhsBoundary, rhsBoundary)) {
                    boundaries.remove(j);
                    i--;
                    break;
                }
            }
        }
    }
    
    private void addGraphicsItems(GeometryList graphicsItems) {
        GimDefaultImpl.getInstance().addGraphicsItems(graphicsItems);
    }
    
    /**
     * With doRemoveOnlyFetchJobs set, pending JobRefresh jobs are kept; otherwise every pending
     * job is removed. Each removed JobRefresh is marked completed so that refreshJob stops
     * waiting. Running threads are only marked not valid, so completeJobs later discards their
     * results. Callers must hold the monitor.
     */
    private void cancelJobsAndThreads(boolean doRemoveOnlyFetchJobs) {
    	for (Iterator iterator = jobs.iterator(); iterator.hasNext(); ) {
    		Job job = (Job)iterator.next();
            if (!doRemoveOnlyFetchJobs || (job instanceof JobFetch)) {
                iterator.remove();
                if (job instanceof JobRefresh) {
                    job.setCompleted();
                }
            }
        }
        for (Iterator iterator = threads.iterator(); iterator.hasNext(); ) {
            JobThread thread = (JobThread)iterator.next();
            thread.setNotValid();
        }
    }

    /**
     * Removes every pending job, including refresh jobs, whose waiting callers are then released.
     */
    public synchronized void cancelAllJobsAndThreads() {
    	cancelJobsAndThreads(false);
    	// No job thread is left to report through completeJobs, so the dispatcher is ended here.
    	if (threads.size() == 0) {
    		endWorkingThread();
    	}
    }
    
    /**
     * Queues one JobFetch for each uncovered piece of the view in every active layer group. Groups
     * where isZoomZero holds are fetched once as the maximum boundary and are skipped once they
     * have any boundaries. Memory is checked first, and that check may delete items from the
     * object layers.
     */
    private void createJobs(FlaggedBoundary newBoundary, boolean watchMeters) {
		memoryManager.doRefreshIfNeeded();
    	ObjectLayers layers = GimDefaultImpl.getInstance().getDocument().getObjectLayers();
        for (Iterator objectLayersGroupIterator = layers.getObjectLayersGroups().iterator(); objectLayersGroupIterator.hasNext(); ) {
            ObjectLayers.ObjectLayersGroup objectLayersGroup = (ObjectLayers.ObjectLayersGroup)objectLayersGroupIterator.next();
            // With watchMeters false, as for printouts, isActive receives 0 instead of the view's
            // visible meters.
            if (objectLayersGroup.isActive(watchMeters ? newBoundary.getMetersVisible() : 0)) {
                Collection<FlaggedBoundary> oldObjectLayersGroupBoundaries = objectLayersGroup.getBoundaries();
                if (!objectLayersGroup.isZoomZero() || oldObjectLayersGroupBoundaries.size() == 0) {
                    
                    List<FlaggedBoundary> newObjectLayersGroupBoundaries = null;
                    if (!objectLayersGroup.isZoomZero()) {
                        newObjectLayersGroupBoundaries = getNewBoundaries(oldObjectLayersGroupBoundaries, newBoundary);
                    } else {
                        newObjectLayersGroupBoundaries = new ArrayList<>();
                        newObjectLayersGroupBoundaries.add(FlaggedBoundary.getMaxBoundary());
                    }
                    
                    if (newObjectLayersGroupBoundaries.size() > 0) {
                        if (!objectLayersGroup.isZoomZero()) {
                            // The diff is redone against a resized boundary only when part of the
                            // view itself is missing. A view that is already fully covered
                            // therefore queues nothing, even if the resized area is not covered.
                            if (watchMeters) {
                                FlaggedBoundary bigBoundary = newBoundary.getResizedByPercent(11);
                                bigBoundary.setNormalized(10);
                                newObjectLayersGroupBoundaries = getNewBoundaries(oldObjectLayersGroupBoundaries, bigBoundary);
                            }
                            aggregateBoundaries(newObjectLayersGroupBoundaries);
                        }
                        
                        // All jobs of one group share this cookie array, which follows the group's
                        // layer order.
                        ObjectLayerCookie[] objectLayerCookies = new ObjectLayerCookie[objectLayersGroup.getObjectLayers().size()];
                        int idxCookie = 0;
                        for (Iterator iterator = objectLayersGroup.getObjectLayers().iterator(); iterator.hasNext(); ) {
                        	ObjectLayer objectLayer = (ObjectLayer)iterator.next();
                        	objectLayerCookies[idxCookie++] = objectLayer.cookie;
                        }
                        for (Iterator iterator = newObjectLayersGroupBoundaries.iterator(); iterator.hasNext();) {
                        	FlaggedBoundary flaggedBoundary = (FlaggedBoundary)iterator.next(); 
                        	LayerBoundary layerBoundary = new LayerBoundary(objectLayersGroup.getId(), objectLayerCookies, new FlaggedBoundary[]{flaggedBoundary});
                            jobs.add(new JobFetch(layerBoundary, null, newBoundary));
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * The available ratio is (max - total + free) / max, meaning heap not yet allocated plus free
     * allocated heap. Example: max 1000 MB, total 800 and free 100 give 0.30. That is below 0.40,
     * so a GC runs; if the ratio is still below 0.20, the cleaner runs and a second GC follows.
     */
    public static class MemoryManager {
    	
    	private IMemoryCleaner memoryCleaner;
    	private double highAvailToMaxMemRatio;
    	private double lowAvailToMaxMemRatio;
    	private boolean doCheckAvailMem;
    	
    	public MemoryManager(IMemoryCleaner memoryCleaner, double highAvailToMaxMemRatio, double lowAvailToMaxMemRatio, boolean doCheckAvailMem) {
    		this.memoryCleaner = memoryCleaner;
    		this.highAvailToMaxMemRatio = highAvailToMaxMemRatio;
    		this.lowAvailToMaxMemRatio = lowAvailToMaxMemRatio;
    		this.doCheckAvailMem = doCheckAvailMem;
    	}
    	
    	private double getAvailToMaxMemRatio()  {
    		Runtime runtime = Runtime.getRuntime();
    		return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / (runtime.maxMemory() + 0.0); 
    	}
    	
    	/**
    	 * Returns true only when the ratio is still below the low mark after cleanup. With
    	 * doCheckAvailMem false it only forces a GC and never calls the cleaner.
    	 */
    	public boolean doRefreshIfNeeded() {
			double memRatio;
			boolean stillBelowLow = false;
			
			memRatio = getAvailToMaxMemRatio();
			if (memRatio < highAvailToMaxMemRatio) {
				Runtime.getRuntime().gc();
				if (doCheckAvailMem) {
					memRatio = getAvailToMaxMemRatio();
					if (memRatio < lowAvailToMaxMemRatio) {
						memoryCleaner.clearMemory();
						Runtime.getRuntime().gc();
					}
				}
				memRatio = getAvailToMaxMemRatio();
				if (memRatio < lowAvailToMaxMemRatio) {
					stillBelowLow = true;
				}
			}
			return stillBelowLow;
    	}
    }
    
	/**
	 * Blocks the caller until the refresh job is marked completed. Under the monitor it drops
	 * pending fetch jobs, queues the refresh and queues fetch jobs for the current view again.
	 */
	public void refreshJob(int linkId, String identifier) {
		JobRefresh jobRefresh = new JobRefresh(linkId, identifier);
		
		synchronized(this) {
			// Only fetch jobs are removed, so an earlier refresh that is still waiting keeps its
			// place and its caller keeps waiting.
			cancelJobsAndThreads(true);
			jobs.add(jobRefresh);
			FlaggedBoundary newBoundary = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getBoundary();
			createJobs(newBoundary, true);
			if (jobs.size() > 0) {
				restartJobsAndThreads();
			}
		}
		// The polling happens outside the synchronized block. Holding the monitor here would block
		// completeJobs and the dispatcher's job reads.
		try {
			while(!jobRefresh.isCompleted()) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
    
    /**
     * Does nothing unless the document's dynamic fetcher is on. Pending fetch jobs are replaced by
     * jobs for the new view and running threads are invalidated. A dispatcher starts only if jobs
     * were queued.
     */
    private void cancelAndCreate(FlaggedBoundary newBoundary, boolean watchMeters) {
    	if (GimDefaultImpl.getInstance().getDocument().isDynamicFetcherOn) {
    			cancelJobsAndThreads(true);
    		createJobs(newBoundary, watchMeters);
    		if (jobs.size() > 0) {
    			restartJobsAndThreads();
    		}
    	}    	
    } 

    public synchronized void preparePrintoutJobs(FlaggedBoundary newBoundary) {
    	cancelAndCreate(newBoundary, false);
    } 

    /**
     * Entry point for view changes. watchMeters true makes group activity depend on the visible
     * meters and enlarges the fetched area; preparePrintoutJobs passes false instead.
     */
    public synchronized void viewChanged(FlaggedBoundary newBoundary, FlaggedBoundary oldBoundary) {
    	cancelAndCreate(newBoundary, true);
    } 
    
    public static interface IMemoryCleaner {
    	public void clearMemory();
    }
       
}
