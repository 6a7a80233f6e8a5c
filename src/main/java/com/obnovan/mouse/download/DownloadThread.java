/*
 * Fetches one block of the file with an HTTP Range request and writes it at the matching offset of
 * the shared target file. The owning DownloadTask creates and starts it and receives each written
 * chunk through recordProgress and addDownloaded. The task polls isFinished, isFailed and
 * getPosition, and setPaused asks the worker to stop after its current read.
 */
package com.obnovan.mouse.download;

import com.obnovan.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ClassName:DownloadThread
 * Description: 下载线程，
 */
public class DownloadThread extends Thread {
    private int threadNo = -1;
    private URL url;
    private File saveDir;
    private String fileName;
    private int blockSize;
    /**
     * Bytes already written within this block, starting from the resumed progress; set to -1 after
     * an exception.
     */
    private int position;         //start position;
    private boolean finished = false; // 标记下载完成
    private boolean failed = false;   // 标记下载出错
    private int retryCount;
    private DownloadTask task;
    private boolean paused = false;


    public DownloadThread(DownloadTask task, URL url, File saveDir, String fileName, int blockSize,
                          int position, int threadNo) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.blockSize = blockSize;
        this.task = task;
        this.threadNo = threadNo;
        this.position = position;
    }

    public void run() {

        // A block that is already complete does nothing and ends neither finished nor failed.
        if (position < blockSize) {
            try {

                HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();
                connection.setConnectTimeout(5 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty(
                        "Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, "
                                + "application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap,"
                                + " application/x-ms-application, application/vnd.ms-excel, "
                                + "application/vnd.ms-powerpoint, application/msword, */*");
                connection.setRequestProperty("Accept-Language", "zh-CN");
                connection.setRequestProperty("Referer", this.url.toString());
                connection.setRequestProperty("Charset", "UTF-8");
                // With blockSize 4, thread 2 and a resumed position of 1, startPos is 5 and endPos
                // is 7; Range bounds are inclusive, so bytes 5 to 7 are requested.
                int startPos = blockSize * (threadNo - 1) + position;
                int endPos = blockSize * threadNo - 1;
                connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                connection.setRequestProperty(
                        "User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322;"
                                + " .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                connection.setRequestProperty("Connection", "Keep-Alive");

                InputStream inStream = connection.getInputStream();
                byte[] buffer = new byte[10240];
                int offset = 0;
                logMessage("Thread " + this.threadNo + " start download from position " + startPos + "   end at " + endPos);

                File file = new File(this.saveDir, this.fileName);
                // "rwd" writes each chunk's content to storage synchronously; every worker opens
                // the same file and seeks to its own offset.
                RandomAccessFile threadFile = new RandomAccessFile(file, "rwd");
                threadFile.seek(startPos);
                while ((offset = inStream.read(buffer, 0, buffer.length)) != -1) {
                    // The flags are checked after a read, so the chunk read while stopping is
                    // dropped. position counts only written bytes, so a resume fetches that chunk
                    // again.
                    if (failed || paused)
                        break;
                    threadFile.write(buffer, 0, offset);
                    this.position += offset;
                    startPos += offset;
                    // recordProgress gets the running total within the block; addDownloaded gets
                    // only this chunk.
                    task.recordProgress(this.threadNo, this.position);
                    task.addDownloaded(offset);
                }

                threadFile.close();
                inStream.close();
                logMessage("Thread " + this.threadNo + " download finish");
                // A worker stopped by setPaused ends as failed, not finished.
                if (failed || paused)
                    failed = true;
                else {
                    finished = true;
                }
            } catch (Exception e) {
                // A position of -1 is what the task's poll loop looks for to start a replacement
                // worker.
                this.position = -1;
                retryCount++;
                if (retryCount >= 10)
                    failed = true;
                logMessage("Thread " + this.threadNo + ":" + e);
            }
        }
    }

    private static void logMessage(String msg) {
        Logger.debug("DownloadThread", msg);
    }

    //是否下载完成标记
    public boolean isFinished() {
        return finished;
    }

    //是否下载出错标记
    public boolean isFailed() {
        return failed;
    }

    public long getPosition() {
        return position;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

}
