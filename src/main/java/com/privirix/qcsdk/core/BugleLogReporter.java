/*
 * Posts JSON log strings through LogConfigManager.sendRequest on a thread pool. While the network
 * is up, unsent entries wait in a shared in-memory list; while it is down, they are appended to a
 * file. start builds the pool and two timers: one resends the first cached entry, the other reads
 * the file, resends its entries and deletes it. report and saveLog do nothing until start
 * completes, and stop cancels the timers and moves the cache to the file.
 */
package com.privirix.qcsdk.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.util.FileUtil;
import com.privirix.qcsdk.util.NetworkUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BugleLogReporter {


    private Handler mainHandler;
    /**
     * Static, and set in start only when empty, so a value assigned before start is kept.
     */
    static protected String logDir;
    protected String logFileName;
    /**
     * Marker written after every entry and used to split the file back into entries; start builds
     * it from the package name.
     */
    public static String logSeparator;

    /**
     * Shared by caller threads, pool threads, both timers and the main handler; entries are
     * compared by string equality.
     */
    private static final List<String> cachedLogs = new CopyOnWriteArrayList<String>();
    protected ThreadPoolExecutor executor;
    private static BugleLogReporter instance = null;
    protected Timer cacheTimer = new Timer();
    protected Timer fileTimer = new Timer();
    protected boolean initialized = false;

    /**
     * Ignores empty strings and strings already cached. Below getQcNumber entries the log is
     * cached; at or above it, the log is sent with retry on after getQcSecond seconds instead.
     * Example: with a limit of 10 and 5 seconds, the eleventh distinct entry goes out after 5000
     * ms.
     */
    private void cacheLog(final String log) {
        if (TextUtils.isEmpty(log))return;
        List<String> cache = cachedLogs;
        if (cache != null  && !cache.contains(log)) {
            if (cache.size() >= LogConfigManager.getInstance().getQcNumber()){
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispatchLog(log, true);
                    }
                },LogConfigManager.getInstance().getQcSecond() * 1000L);
            } else {
                cache.add(log);
            }
        }
    }

    /**
     * The request runs on the pool. A 204 reply or a success removes the entry from the cache. Any
     * other error appends it again when retry is true, without cacheLog's duplicate check.
     */
    private synchronized void dispatchLog(final String log, final boolean retry) {
        execute(new Runnable() {
            @Override
            public void run() {
                LogConfigManager.getInstance().sendRequest(log,new HttpUtil.Callback() {
                    @Override
                    public void onError(int httpCode, String errMsg, Exception ex) {
                        if (204 == httpCode){
                            cachedLogs.remove(log);
                        } else if (retry) {
                            cachedLogs.add(log);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("BugleReportDelegate", "dispatchLog onSuccess: " + response);
                        cachedLogs.remove(log);
                    }
                });
            }
        });
    }

    public static BugleLogReporter getInstance() {
        if (instance == null) {
            synchronized (BugleLogReporter.class) {
                if (instance == null) {
                    instance = new BugleLogReporter();
                }
            }
        }

        return instance;
    }


    /**
     * Tasks are dropped until start creates the executor.
     */
    public void execute(Runnable runnable) {
        if (executor != null) {
            executor.execute(runnable);
        }
    }

    public void report(final String log) {
        if (!initialized) {
            return;
        }
        // Both network checks must pass for the in-memory path; otherwise the entry goes to the
        // file, which the file timer resends later.
        if (NetworkUtil.isNetworkAvailable(CtxUtil.getAppContext()) && NetworkUtil.isNetworkConnected(CtxUtil.getAppContext())) {
            cacheLog(log);
        } else {
            saveLog(log);
        }
    }


    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Appends the entry, the separator and a newline on the pool. If the directory cannot be
     * created, the task returns without writing.
     */
    public void saveLog(final String log) {
        if (!initialized) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(logDir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        return;
                    }
                    String path = logDir + File.separator + logFileName;
                    Log.d("BugleReportDelegate", "externalFilePath:" + path);
                    FileUtil.writeFile(new File(path), log + logSeparator + "\n", true);
                    Log.i("BugleReportDelegate", "saveLog");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns early once initialization has succeeded, until stop(). With 4 cores: max threads 8,
     * core threads min(8, 5) = 5, a 5000-slot queue and a 3 s idle timeout.
     */
    public void start() {
        if (initialized) {
            return;
        }
        try {
            if (cacheTimer == null) {
                cacheTimer = new Timer();
            }
            if (fileTimer == null) {
                fileTimer = new Timer();
            }
            int maxExecutors = 2 * Runtime.getRuntime().availableProcessors();
            int corePoolSize = Math.min(maxExecutors, 5);
            // When the 5000-slot queue and all threads are full, the executor's default policy
            // throws on execute.
            executor = new ThreadPoolExecutor(corePoolSize, maxExecutors, 3000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(5000), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "oss-android-multipart-thread");
                }
            });
            // Starts at once and repeats every getQcSecond() * 1000 ms, read once here; a value of
            // 5 gives 5000 ms. Only entry 0 is sent, with retry off, so the cache drains one entry
            // per tick as successes remove it.
            cacheTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (NetworkUtil.isNetworkAvailable(CtxUtil.getAppContext()) && NetworkUtil.isNetworkConnected(CtxUtil.getAppContext())
                                && cachedLogs != null && cachedLogs.size() > 0) {
                            Log.d("BugleReportDelegate", "TimerTask LogCache dispatchLog");
                            dispatchLog(cachedLogs.get(0), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0L, LogConfigManager.getInstance().getQcSecond() * 1000L);

            // First run after 2000 ms, then every getQcSecond() * 2000 ms, twice the cache period;
            // a value of 5 gives 10000 ms.
            fileTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (NetworkUtil.isNetworkAvailable(CtxUtil.getAppContext()) && NetworkUtil.isNetworkConnected(CtxUtil.getAppContext())) {
                            File file = new File(logDir + File.separator + logFileName);
                            if (file.exists()) {
                                String content = FileUtil.readFile(file);
                                if (!TextUtils.isEmpty(content)) {
                                    // split takes the separator as a regular expression; its @, &,
                                    // letters, digits and underscores match literally. Because
                                    // entries are written as entry, separator and newline, the
                                    // later pieces start with that newline, and the
                                    // whitespace-only last piece is skipped.
                                    String[] lines = content.split(logSeparator);
                                    Log.d("BugleReportDelegate", "TimerTask LogFile dispatchLog");
                                    for (String line : lines) {
                                        if (!TextUtils.isEmpty(line) && !TextUtils.isEmpty(line.trim())) {
                                            Log.d("BugleReportDelegate", "linesString: " + line);
                                            dispatchLog(line, true);
                                        }
                                    }
                                    // Deleted once the pieces are handed to dispatchLog, before
                                    // any reply arrives. A failed piece survives only through the
                                    // retry that adds it to the cache.
                                    file.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000L, LogConfigManager.getInstance().getQcSecond() * 2000L);

            // initialized is set last, so an exception anywhere above leaves report and saveLog
            // disabled.
            if (TextUtils.isEmpty(logDir)) {
                logDir = CtxUtil.getAppContext().getFilesDir().getAbsolutePath() + File.separatorChar + "qc_sdk_app_event_logs";
            }
            logFileName = CtxUtil.getAppPackageName();
            logFileName = logFileName.replace('.', '_');
            // Example: package com.example.app gives separator @&&&&&&com_example_app@ and file
            // com_example_app_logs.txt.
            logSeparator = "@&&&&&&" + logFileName + "@";
            logFileName += "_logs.txt";
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels both timers and writes every cached entry to the file in one saveLog, each followed
     * by the separator. The cache itself is left as it is. A later start() sets up again.
     */
    public void stop() {
        try {
            if (cacheTimer != null) {
                cacheTimer.cancel();
                cacheTimer.purge();
                cacheTimer = null;
            }
            if (fileTimer != null) {
                fileTimer.cancel();
                fileTimer.purge();
                fileTimer = null;
            }
            // Runs before initialized is cleared, because saveLog returns early once it is false.
            List<String> cache = cachedLogs;
            if (cache != null && cache.size() > 0) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> iterator = cache.iterator();
                while (iterator.hasNext()) {
                    sb.append(iterator.next()).append(logSeparator).append('\n');
                }
                saveLog(sb.toString());
            }
            initialized = false;
            Log.i("BugleReportDelegate", "saveAll");
        } catch (Exception e) {}
    }
}
