package eu.quavaza.service.storage.ca;

import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.QuavazaStorageWriter;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.RemoteQuavazaStorageWriter;
import eu.quavaza.service.storage.StorageBatch;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Implementation of RemoteQuavazaStorageWriter based on StorageBatch
 * 
 */
public class RemoteQuavazaStorageWriterImpl implements RemoteQuavazaStorageWriter {
    /**
     * Key under which the cleanup task is placed in the job data map and read back by RunMeJob.
     */
    private static final String RUN_TASK = "runRemoveOldTokensTask";
    private static final String RUN_JOB = "runRemoveOldTokensJob";
    
    /**
     * Names of this instance's cleanup job and its trigger end in this, so each instance in a
     * process schedules its own job on the shared scheduler.
     */
    private final String nameSuffix = "-" + UUID.randomUUID();
    
    /**
     * Name of the trigger
     */
    private static final String RUN_TRIGGER = "runRemoveOldTokensScheduler";
    
    /**
     * time in minutes, after the run job can be safely removed
     */
    private static final int SESSION_TIMEOUT_IN_MINUTES = 120;
    
    /**
     * cannot execute scheduler earlier than now + this value in milliseconds
     */
    private static final int SCHEDULER_DELAY = 1000;
    
    /**
     * the scheduler is called every this value in milliseconds
     */
    private static final int SCHEDULER_INTERVAL = 30000;
    
    private static final String NO_VALID_SESSION_ERR = "no valid session";
    
    private static final String CANNOT_INICIALIZE_SCHEDULER_ERR = "cannot inicialize remote quavaza storage writer"; 
    
    /**
     * underlying writer
     */
    private QuavazaStorageWriter storageWriter;
    
    /**
     * mapping all token - batches
     */
    private Map<String,StorageBatch> batchMap = Collections.synchronizedMap(new HashMap<String,StorageBatch>(0));
    
    /**
     * keep track of all tokens - update their time at each batch operation
     * the scheduler otherwise removes it from this map and from batchMap
     */
    private Map<String,LocalDateTime> timeMap = Collections.synchronizedMap(new HashMap<String,LocalDateTime>(0));
    
    /**
     * class that removes all tokens that are older than SESSION_TIMEOUT_IN_MINUTES
     *
     */
    private class RunRemoveOldTokensTask {
        public void removeOldTokens() {
            removeOldTokensImpl();
        }
    }
    
    /**
     * The job that calls remove old tokens task
     *
     */
    public static class RunMeJob implements Job {
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            JobDataMap dataMap = jec.getJobDetail().getJobDataMap();
            // The task reaches this writer's timeMap and batchMap, so the job holds no state of its
            // own and gets its work only from the data map.
            RunRemoveOldTokensTask task = (RunRemoveOldTokensTask) dataMap.get(RUN_TASK);
            task.removeOldTokens();
        }
    }
    
    
    /**
     * Each instance starts its own cleanup job, and a scheduler failure surfaces as
     * QuavazaServiceException.
     */
    public RemoteQuavazaStorageWriterImpl() throws QuavazaServiceException {
		try {
			this.runScheduler();
		} catch (SchedulerException e) {
			throw new QuavazaServiceException(CANNOT_INICIALIZE_SCHEDULER_ERR);
		}
	}

	/**
     * Stores current time into the map 
     * @param batchToken
     */
    private void updateToken(String batchToken) {
    	timeMap.put(batchToken, new LocalDateTime());
    }
    
    private SecureRandom random = new SecureRandom();
    
    /**
     * generate secure random alpha-numeric string
     */
    private String generateBatchId() {
    	// 130 random bits in base 32 give at most 26 characters (130 / 5), using digits and the
    	// letters a to v. Leading zeros are dropped, so some tokens are shorter.
    	return new BigInteger(130, random).toString(32);
    }
    
    /**
     * remove the tokens that are older than SESSION_TIMEOUT_IN_MINUTES from the timeMap and the batchMap
     */
    private void removeOldTokensImpl() {
    	// The map's lock keeps batch calls from updating it while it is iterated.
    	synchronized (timeMap) {
    		Iterator<String> it = timeMap.keySet().iterator();
    		while (it.hasNext()) {
    			String key = it.next();
    			LocalDateTime value = timeMap.get(key);
    		
    			// A token goes once its last use plus 120 minutes is before now, e.g. last used at
    			// 23:00, it is removed by the first run after 01:00 of the next day.
    			if (value.plusMinutes(SESSION_TIMEOUT_IN_MINUTES).isBefore(new LocalDateTime())) {
    				it.remove();
    				batchMap.remove(key);
    			}
    		}
    	}
    }
    
    /**
     * Runs cleaning job setup by this file
     * @throws SchedulerException
     */
    private void runScheduler() throws SchedulerException
    {
        RunRemoveOldTokensTask task = new RunRemoveOldTokensTask();
        
        JobDetail job = new JobDetail();
        job.setName(RUN_JOB + nameSuffix);
        job.setJobClass(RunMeJob.class);
        
        JobDataMap dataMap = job.getJobDataMap();
        // Storing the task here is what lets RunMeJob, built by the scheduler, call back into this
        // instance.
        dataMap.put(RUN_TASK, task );
        
        SimpleTrigger trigger = new SimpleTrigger();
        trigger.setName(RUN_TRIGGER + nameSuffix);
        // The first run is 1000 ms after scheduling, then it repeats every 30000 ms with no end.
        trigger.setStartTime(new Date(System.currentTimeMillis() + SCHEDULER_DELAY));
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        trigger.setRepeatInterval(SCHEDULER_INTERVAL);
        
        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        scheduler.start();
        scheduler.scheduleJob(job, trigger);
    }
    
    /**
     * Ends this instance's cleanup job, which holds the instance; the shared scheduler keeps
     * running for the others.
     */
    public void destroy() throws SchedulerException {
        new StdSchedulerFactory().getScheduler().deleteJob(RUN_JOB + nameSuffix, Scheduler.DEFAULT_GROUP);
    }
    
    /**
     * Non-batch calls go straight to the underlying writer, so setStorageWriter must be called
     * before this or any batch method.
     */
    public void removeRecord(String eID) throws QuavazaServiceException {
        storageWriter.removeRecord(eID);
    }

    public void saveRecord(ItemRecord update, String... partsToDrop) throws QuavazaServiceException {
        storageWriter.saveRecord(update, partsToDrop);
    }

    public void saveMetaPart(String eId, String partId, String metaContent) throws QuavazaServiceException {
        storageWriter.saveMetaPart(eId, partId, metaContent);
    }

    public void saveContentPart(String eId, String partId, String content, String mimeType)
            throws QuavazaServiceException {
        storageWriter.saveContentPart(eId, partId, content, mimeType);
    }

    public void saveContentPart(String eId, String partId, byte[] content, String mimeType)
            throws QuavazaServiceException {
        storageWriter.saveContentPart(eId, partId, content, mimeType);
    }

    public String batchOpen() {
        String batchToken = generateBatchId();
        // The batch is created before the time is recorded, so a token only ever gets a time after
        // its batch is in batchMap.
        batchMap.put(batchToken, storageWriter.batch());
        updateToken(batchToken);
        return batchToken;
    }

    public void batchCommit(String batchToken) throws QuavazaServiceException {
        // The token is taken out before committing, so a second commit, also a concurrent one, or
        // a later operation with it gets the no-valid-session error. Commit does not refresh the time.
        StorageBatch batch = batchMap.remove(batchToken);
        // A token that is unknown or already committed ends up here.
        if (batch == null) {
        	throw new QuavazaServiceException(NO_VALID_SESSION_ERR);
        }
        
        // Locking the batch keeps concurrent calls that share one token from interleaving on the
        // same StorageBatch.
        synchronized (batch) {
        	batch.commit();	
		}
    }

    public void batchRemoveRecord(String batchToken, String eID) throws QuavazaServiceException {
        StorageBatch batch = batchMap.get(batchToken);
        
        if (batch == null) {
        	throw new QuavazaServiceException(NO_VALID_SESSION_ERR);
        }
        
        synchronized (batch) {
        	batch.removeRecord(eID);
		}
        // The time is refreshed only after the operation returns, so a thrown exception leaves the
        // previous time in place.
        updateToken(batchToken);
    }

    public void batchSaveRecord(String batchToken, ItemRecord update, String... partsToDrop) throws QuavazaServiceException {
        StorageBatch batch = batchMap.get(batchToken);
        
        if (batch == null) {
        	throw new QuavazaServiceException(NO_VALID_SESSION_ERR);
        }
        
        synchronized (batch) {
        	batch.saveRecord(update, partsToDrop);
		}
        updateToken(batchToken);
    }

    public void batchSaveMetaPart(String batchToken, String eId, String partId, String metaContent)
            throws QuavazaServiceException {
        StorageBatch batch = batchMap.get(batchToken);
        
        if (batch == null) {
        	throw new QuavazaServiceException(NO_VALID_SESSION_ERR);
        }
        
        synchronized (batch) {
        	batch.saveMetaPart(eId, partId, metaContent);
		}
        updateToken(batchToken);
    }

    public void batchSaveContentPart(String batchToken, String eId, String partId, String content, String mimeType)
            throws QuavazaServiceException {
        StorageBatch batch = batchMap.get(batchToken);
        
        if (batch == null) {
        	throw new QuavazaServiceException(NO_VALID_SESSION_ERR);
        }
        
        synchronized (batch) {
        	batch.saveContentPart(eId, partId, content, mimeType);
		}
        updateToken(batchToken);
    }

    public void batchSaveContentPart(String batchToken, String eId, String partId, byte[] content, String mimeType)
            throws QuavazaServiceException {
        StorageBatch batch = batchMap.get(batchToken);
        
        if (batch == null) {
        	throw new QuavazaServiceException(NO_VALID_SESSION_ERR);
        }
        
        synchronized (batch) {
        	batch.saveContentPart(eId, partId, content, mimeType);
		}
        updateToken(batchToken);
    }
    
    public void setStorageWriter(QuavazaStorageWriter storageWriter) {
        this.storageWriter = storageWriter;
    }
}
