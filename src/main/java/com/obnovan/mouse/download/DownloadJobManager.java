/*
 * Queues download tasks and runs them one at a time on a single background scheduler thread, which
 * getInstance starts. createJob and enqueueJob append to the synchronized jobs list and wake the
 * scheduler. The scheduler takes the head, calls its blocking download, then rotates the queue or
 * parks, depending on the task's state and pauseRequest. The jobs monitor guards compound steps,
 * the paused flag tells the scheduler to wait, and lock is only the monitor it waits on. Progress
 * reaches the app through the listener set here, which each task's handler reads back.
 */
package com.obnovan.mouse.download;

import com.obnovan.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadJobManager {

    private String tag = "DownloadJobManager";

    /**
     * Created lazily by getInstance together with its scheduler thread, so the first call starts
     * the background loop.
     */
    private static DownloadJobManager instance = null;
    private int currentId = -1;
    private android.content.Context context;

    private ProgressListener listener = null;

    // The caller's thread and the scheduler share the queue: compound steps hold its monitor.
    private List<DownloadTask> jobs = Collections.synchronizedList(new ArrayList<DownloadTask>());
    /**
     * Source of job ids: ids start at 1 and only grow, so a removed job's id is not handed out
     * again.
     */
    private int jobCounter = 0;
    /**
     * Volatile because the scheduler reads it outside any monitor on every pass of its loops.
     */
    private volatile boolean paused = false;

    private Object lock = new Object();
    int count = 0;

    public static DownloadJobManager getInstance() {
        if (instance == null) {
            instance = new DownloadJobManager();
            instance.initialize();
            instance.startScheduler();
        }
        return instance;
    }

    public void setCurrentId(int id) {
        this.currentId = id;
    }

    private void initialize() {
    }


    /**
     * Returns -2 without queuing when a queued job already has exactly the same url string;
     * otherwise returns the new job id from enqueueJob. The task starts with a size of 0, which
     * prepareDownload replaces.
     */
    public int createJob(android.content.Context context, String title, String url, File baseDir,
                         String category, int threadCount, boolean isResumable) {
        this.context = context;
        // 判断重复
        synchronized (jobs) {
            for (int i = 0; i < jobs.size(); i++) {
                if (jobs.get(i).getUrl().equals(url)) {
                    return -2;
                }
            }
        }
        // 创建任务
        DownloadTask job = new DownloadTask(context, title, url, baseDir, category, threadCount, 0, isResumable);
        return enqueueJob(job);
    }

    /**
     * Ids count up from 1, so the first two jobs get 1 and 2. Clearing paused here and the notify
     * below wake a scheduler parked in lock.wait.
     */
    public int enqueueJob(DownloadTask job) {
        jobCounter++;
        job.setJobId(jobCounter);
        Logger.debug(tag, "job=" + jobCounter);

        // Added and unpaused in one step, so the scheduler cannot park on a queue it read before.
        synchronized (jobs) {
            jobs.add(job);
            paused = false;
        }

        if (jobs.size() > 0) {
            try {
                synchronized (lock) {
                    lock.notify();
                }
            } catch (Exception e) {
                logError(e.toString());
            }
        }
        return jobCounter;
    }

    /**
     * Request 3 makes a running download stop its workers and return at its next 900 ms poll. The
     * task leaves the queue first, so the scheduler does not pick it up again. The partial file is
     * deleted unless the task is in SETTING or has no file yet. An unknown id does nothing.
     */
    public void removeJob(int jobId) {
        synchronized (jobs) {
            for (int i = 0; i < jobs.size(); i++) {
                if (jobs.get(i).getJobId() == jobId) {
                    DownloadTask task = jobs.remove(i);
                    task.setPauseRequest(3);

                    if (task.getState() != DownloadState.SETTING && task.getFile() != null) {
                        task.getFile().delete();
                    }

                    break;
                }
            }
        }


    }

    public List<DownloadTask> getJobs() {
        return jobs;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }


    /**
     * Loops forever: it parks while paused, waits 5 seconds, then works through the queue head by
     * head until it is empty or no job is runnable. Any exception, including an interrupt thrown
     * out of download, is logged and the loop starts over.
     */
    public void startScheduler() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (paused) {
                            synchronized (lock) {
                                while (paused) {
                                    lock.wait();
                                }
                            }
                        }

                        Thread.sleep(5000);
                        while (jobs.size() > 0 && !paused) {
                            DownloadTask job = jobs.get(0);
                            if (job.pauseRequest == 0) {
                                if (job.getState() == DownloadState.WAIT ||
                                        job.getState() == DownloadState.PASUE) {
                                    setCurrentId(0);
                                    // Blocks this thread until the task finishes, fails or reacts
                                    // to a pause request, so only one job downloads at a time.
                                    job.download();
                                    // Request 1: the paused job goes to the back so the next one
                                    // can run; if it is the only job, the scheduler parks instead.
                                    if (job.getState() == DownloadState.PASUE && 1 == job.pauseRequest) {
                                        synchronized (jobs) {
                                            if (jobs.size() != 1) {
                                                jobs.remove(0);
                                                jobs.add(job);
                                            } else {
                                                logError("PAUSE++" + String.valueOf(job.pauseRequest));
                                                paused = true;
                                            }
                                        }
                                    } else if (job.getState() == DownloadState.PASUE && 2 == job.pauseRequest) {
                                        // Request 2: clearing the request leaves a PASUE job with
                                        // request 0, which isRunnable accepts, so it resumes on a
                                        // later pass, right away if it is still at the head.
                                        job.setPauseRequest(0);
                                    }
                                }
                            }
                            synchronized (jobs) {
                                if (jobs.size() == 0) {
                                    paused = true;
                                }

                                // The scheduler parks once no queued job can run: each is paused
                                // with request 1, or is neither waiting nor paused (ERRO, or
                                // FINEISHED until its listener removes it). Only enqueueJob clears
                                // paused again.
                                int pauseCount = 0;
                                for (int i = 0; i < jobs.size(); i++) {
                                    if (!isRunnable(jobs.get(i))) {
                                        pauseCount++;
                                    }
                                }
                                if (jobs.size() == pauseCount) {
                                    paused = true;
                                } else if (!isRunnable(jobs.get(0))) {
                                    // A head that cannot run goes to the back, so a waiting job
                                    // gets its turn.
                                    jobs.add(jobs.remove(0));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(tag, e.toString());
                    }
                }
            }
        });
        thread.start();


    }

    /**
     * A job is runnable when it has no pause request and its state is WAIT or PASUE; these are the
     * only cases in which the scheduler calls download.
     */
    private static boolean isRunnable(DownloadTask job) {
        return job.pauseRequest == 0 && (job.getState() == DownloadState.WAIT
                || job.getState() == DownloadState.PASUE);
    }

    public ProgressListener getListener() {
        return listener;
    }

    /**
     * Writes at debug level under its own tag, even for errors.
     */
    private static void logError(String string) {
        Logger.debug("DownloadJobManager--", string);
    }

}
