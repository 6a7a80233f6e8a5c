/*
 * Downloads one url into a file in saveDir by splitting it into threadCount equal byte ranges,
 * each fetched by its own DownloadThread. download is the entry point: it runs prepareDownload to
 * follow one redirect, read the size and file name and compute blockSize. It then starts the
 * workers and polls them every 900 ms until they finish, fail or pauseRequest is set. Workers
 * report through recordProgress and addDownloaded, and threadProgress keeps each block's written
 * bytes so a later download call resumes where the blocks stopped. Progress goes as messages to a
 * Handler, which passes them to the manager's current listener.
 */
package com.obnovan.mouse.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obnovan.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ClassName:DownloadTask
 * Description: 下载文件
 */
public class DownloadTask {
    private String url; //url地址

    private File saveDir;   // 本地保存目录
    private DownloadThread[] threads;    //根据线程个数
    private File file;  //保存文件
    // down load file name
    private String fileName;
    /**
     * Bytes per worker: the ceiling of totalSize divided by the thread count, so the last block
     * may reach past the end of the file.
     */
    private int blockSize;
    /**
     * Total over all workers; several threads add to it through addDownloaded.
     */
    private int downloaded = 0;
    private int totalSize = 0;
    private int threadCount;
    private String category;
    private String title;
    /**
     * Keys are 1-based worker numbers and values the bytes each worker has written inside its own
     * block, not file offsets.
     */
    private Map<Integer, Integer> threadProgress = new ConcurrentHashMap<Integer, Integer>();

    private DownloadState state;
    private android.content.Context context;

    private int jobId = -1;

    ProgressListener listener = null;
    /**
     * 0 means run normally; 1 and 2 pause the download (state PASUE), and 3 stops it without a
     * state change. The manager rotates the queue on 1, resets 2 to 0, and sets 3 when it removes
     * the job.
     */
    public int pauseRequest = 0;
    private boolean resumable = false;



    /**
     * totalSize is narrowed to int here and later replaced by the server's content length in
     * prepareDownload.
     */
    public DownloadTask(android.content.Context context, String title, String url, File saveDir,
                        String category, int threadCount, long totalSize, boolean resumable) {
        this.context = context;
        this.url = url;
        this.threadCount = threadCount;
        this.saveDir = saveDir;
        this.category = category;
        this.totalSize = (int) totalSize;
        this.downloaded = 0;
        this.title = title;
        this.state = DownloadState.WAIT;

        this.resumable = resumable;
    }

    public File getFile() {
        return file;
    }

    public File getSaveDir() {
        return saveDir;
    }

    public void setPauseRequest(int pauseRequest) {
        this.pauseRequest = pauseRequest;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getFileName() {
        return fileName;
    }


    public int getTotalSize() {
        return totalSize;
    }



    protected synchronized void addDownloaded(int count) {
        downloaded += count;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public DownloadState getState() {
        return state;
    }

    protected void recordProgress(int threadId, int downloaded) {
        threadProgress.put(threadId, downloaded);
    }

    public String getUrl() {
        return url;
    }
    public boolean isResumable() {
        return resumable;
    }

    /**
     * Tries the last path segment of the url decoded as GBK, then a filename= value from a
     * Content-Disposition header, then a random UUID plus ".tmp". For a url ending in "/", the
     * segment is empty, baseName rejects it, and the headers are searched. The header value is
     * lowercased before matching, so that name comes out in lower case, with everything after
     * filename= kept.
     */
    private String resolveFileName(HttpURLConnection conn, String url) {
        String filename = "";
        filename = url.substring(url.lastIndexOf('/') + 1);
        try {
            // URLDecoder also turns "+" into a space; if the GBK charset is unsupported, the raw
            // segment is kept.
            filename = URLDecoder.decode(filename, "GBK");
        } catch (UnsupportedEncodingException e1) {
        }
        filename = baseName(filename);
        if (filename == null) {// 如果获取不到文件名称
            for (int i = 0; ; i++) {
                String value = conn.getHeaderField(i);
                if (value == null)
                    break;
                if ("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
                    Matcher m = Pattern.compile(".*filename=(.*)").matcher(value.toLowerCase());
                    if (m.find()) {
                        String name = baseName(m.group(1));
                        if (name != null)
                            return name;
                    }
                }
            }
            filename = UUID.randomUUID() + ".tmp"; // 默认取一个文件名
        }
        return filename;
    }

    /**
     * Drops everything up to the last "/" or "\", so "a\b/c.apk" gives "c.apk". Null, blank, "."
     * and ".." give null so the caller falls back. The check uses the trimmed text, but the
     * untrimmed name is returned.
     */
    private static String baseName(String name) {
        if (name == null)
            return null;
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String trimmed = base.trim();
        if (trimmed.isEmpty() || ".".equals(trimmed) || "..".equals(trimmed))
            return null;
        return base;
    }

    /**
     * Returns false and sets ERRO on a non-200 reply, a missing or non-positive length, or any
     * exception. It sends the current count once before connecting and again at the end. The state
     * is CONNING while it runs.
     */
    public boolean prepareDownload() {
        boolean success = true;
        try {
                String resolveRedirect = resolveRedirect(url);
                sendProgress(jobId, downloaded);

            state = DownloadState.CONNING;
            URL download = new URL(resolveRedirect);

            if (!saveDir.exists())
                saveDir.mkdirs();

            this.threads = new DownloadThread[threadCount];

            HttpURLConnection conn = (HttpURLConnection) download.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty(
                    "Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash,"
                            + " application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap,"
                            + " application/x-ms-application, application/vnd.ms-excel,"
                            + " application/vnd.ms-powerpoint, application/msword, */*");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Referer", resolveRedirect);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322;"
                            + " .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            logHeaders(conn);
            // Only a plain 200 is accepted; any other code, 206 included, is treated as an error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                this.totalSize = conn.getContentLength();
                // getContentLength returns -1 when the length header is missing or does not fit an
                // int, so such downloads end here as ERRO through the catch.
                if (this.totalSize <= 0) {
                    throw new RuntimeException("Unkown file size ");
                }
                logMessage("FileSize====" + String.valueOf(totalSize));
                this.fileName = resolveFileName(conn, resolveRedirect);
                this.file = new File(this.saveDir, this.fileName);

                if (file == null) {
                    state = DownloadState.ERRO;
                    success = false;
                }
                // Ceiling division: 10 bytes on 3 threads gives 10 % 3 = 1, so blockSize is 4 and
                // the blocks are 0-3, 4-7 and 8-11.
                if (totalSize % this.threads.length == 0) {
                    this.blockSize = totalSize / this.threads.length;
                } else {
                    this.blockSize = (totalSize / this.threads.length) + 1;
                }

                this.downloaded = 0;
                // Resume path: when every worker has a progress entry, downloaded is rebuilt from
                // them, for example 4 + 2 + 0 = 6 after a pause.
                if (this.threadProgress.size() == threads.length) {
                    for (int i = 0; i < threads.length; i++) {
                        int progress = threadProgress.get(i + 1);
                        downloaded += progress;
                    }
                    logMessage("Finished" + downloaded);
                }
            } else {
                logMessage("server no response ");
                state = DownloadState.ERRO;
                success = false;
            }
            // Only the headers are read here; the workers open their own connections.
            conn.disconnect();
        } catch (Exception e) {
            logMessage("don't connection this url");
            state = DownloadState.ERRO;
            success = false;
        }
        sendProgress(jobId, downloaded);
        return success;
    }

    // 解析301/302重定向后的地址
    public static String resolveRedirect(String url) {
        String redirectUrl = url;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setInstanceFollowRedirects(false);

            Logger.debug("FileDownloader",
                    "generateMediaUrl:" + conn.getResponseCode());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                redirectUrl = conn.getHeaderField("Location");
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                redirectUrl = conn.getHeaderField("Location");
            }
            conn.disconnect();
        } catch (Exception e) {

        }

        return redirectUrl;
    }

    //开始下载文件
    public int download() throws InterruptedException {
        try {

            if (!prepareDownload())
                return 0;
            state = DownloadState.DOWDING;
            // Workers request the original url, not the redirect target that prepareDownload
            // resolved.
            URL downUrl = new URL(url);

            // A progress map of the wrong size, as on the first run, is reset to zero for workers
            // 1 to n.
            if (this.threadProgress.size() != threads.length) {
                threadProgress.clear();
                for (int i = 0; i < threads.length; i++) {
                    threadProgress.put(i + 1, 0);  //（1,0）（2,0）
                }
            }

            for (int i = 0; i < threads.length; i++) {
                int downLoadedLength = threadProgress.get(i + 1);
                // A worker starts only for an unfinished block while the file is incomplete;
                // otherwise its slot stays null and the loops below skip it.
                if (downLoadedLength < blockSize && downloaded < totalSize) {
                    threads[i] = new DownloadThread(this, downUrl, saveDir, fileName, blockSize,
                            threadProgress.get(i + 1), i + 1);
                    threads[i].setPriority(7);
                    threads[i].start();
                } else {
                    threads[i] = null;
                }
            }

            boolean notFinished = true;
            while (notFinished) {// 循环判断所有线程是否完成下载
                Thread.sleep(900);
                // Workers are only asked to stop: they exit at their next read and keep their
                // progress in threadProgress. Request 3 leaves the state as it was.
                if (pauseRequest == 1 || pauseRequest == 2 || pauseRequest == 3) {

                    logMessage("Is_pause" + String.valueOf(pauseRequest));
                    for (int i = 0; i < threads.length; i++) {
                        if (threads[i] != null && !threads[i].isFinished()) {
                            threads[i].setPaused(true);
                        }
                    }
                    if (pauseRequest == 1)
                        state = DownloadState.PASUE;
                    else if (pauseRequest == 2)
                        state = DownloadState.PASUE;
                    sendProgress(jobId, downloaded);

                    return downloaded;
                }
                notFinished = false;// 假定全部线程下载完成
                for (int i = 0; i < threads.length; i++) {
                    // One failed worker ends the whole download as ERRO, while the other workers
                    // are left running.
                    if (threads[i] != null && threads[i].isFailed()) {// 如果发现线程下载失败
                        state = DownloadState.ERRO;
                        sendProgress(jobId, downloaded);
                        return downloaded;
                    }
                    if (threads[i] != null && !threads[i].isFinished()) {// 如果发现线程未完成下载
                        notFinished = true;// 设置标志为下载没有完成
                        // A position of -1 marks a worker that threw; the new worker restarts that
                        // block from its last recorded progress.
                        if (threads[i].getPosition() == -1) {// 如果下载失败，再重新下载
                            threads[i] = new DownloadThread(this, downUrl, saveDir, fileName,
                                    blockSize, threadProgress.get(i + 1), i + 1);
                            threads[i].setPriority(7);
                            threads[i].start();
                            logMessage("thread[" + i + "] is start ");
                        }
                    }
                }
                logMessage("downloadSize:" + downloaded);
                sendProgress(jobId, downloaded);
            }

            state = DownloadState.FINEISHED;
            Logger.debug("", "ok");
            // A progress of -1 tells the listener the job is complete; the call after the catch
            // then sends the final byte count as well.
            sendProgress(jobId, -1);
        } catch (IOException e) {
            logMessage(e.toString());
            state = DownloadState.ERRO;
        }
        sendProgress(jobId, downloaded);
        return downloaded;
    }
    /**
     * Index 0 of an HttpURLConnection holds the status line with a null key. The loop stops at the
     * first null value, and a repeated header name keeps only its last value.
     */
    public static Map<String, String> readHeaders(HttpURLConnection conn) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; ; i++) {
            String value = conn.getHeaderField(i);
            if (value == null)
                break;
            headers.put(conn.getHeaderFieldKey(i), value);
        }
        return headers;
    }

    public static void logHeaders(HttpURLConnection conn) {
        for (Map.Entry<String, String> entry : readHeaders(conn).entrySet()) {
            logMessage((entry.getKey() != null ? (entry.getKey() + ":") : "") + entry.getValue());
        }
    }

    private static void logMessage(String msg) {
        Logger.debug("FileDownloader", msg);
    }

    /**
     * The message carries the job id under "jobId" and the byte count under "size".
     */
    private void sendProgress(int id, int progress) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("jobId", id);
        bundle.putInt("size", progress);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * constructs the task. The listener is read from the manager on each message, so a later
     * setListener takes effect.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int progress = msg.getData().getInt("size");
            int id = msg.getData().getInt("jobId");

            listener = DownloadJobManager.getInstance().getListener();
            if (listener == null) {
                logMessage("listener=null");
            } else {
                listener.onProgress(id, progress);
            }
        }
    };


}
