/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * copying the extras of the request intent. onHandleIntent reads the request extras and hands them
 * to downloadFile, which resolves the target file, holds a Wi-Fi lock and passes a
 * DownloadProgressListener to Downloader. Cancel requests are matched in onStartCommand on the
 * main thread and reach the worker through the volatile cancelled flags on the service and on the
 * current listener.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
  extends IntentService
{

  /**
   * Set in onCreate; every broadcast of the service and its listener goes through it, so they stay
   * inside the app process.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Raised by a matching cancel request or by onDestroy, and read by onHandleIntent after the
   * download returns.
   */
  private volatile boolean cancelled;
  /** Set when onStartCommand has broadcast CANCELLED, so the worker does not send it again. */
  private volatile boolean cancelledSent;
  /**
   * URI and timestamp of the download in progress, written by the worker thread and compared by
   * onStartCommand against incoming cancel requests.
   */
  private volatile String fromUri;
  /**
   * Listener of the current download, replaced each time downloadFile reaches the network step.
   */
  DownloadProgressListener progressListener;
  private volatile long timestamp;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the target file when it is kept or downloaded, and null on missing arguments or on an
   * IOException, the latter after an ERROR broadcast. When toPath is a directory the file name is
   * guessed from the URI, so a directory "/sdcard/dl" and a URI ending in "card.pdf" typically
   * give "/sdcard/dl/card.pdf".
   */
  private File downloadFile (String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
    if(uri == null || toPath == null) {
      return null;
    }

    File file = new File(toPath);
    if(file.isDirectory()) {
      String fileName = URLUtil.guessFileName(uri, null, null);
      if(fileName == null) {
        throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
      }

      file = new File(file, fileName);
    }

    // Keep an existing file when overwriting is not requested
    if(!overwrite && file.exists()) {
      return file;
    }

    // The lock is made non-reference-counted so the one release in the finally block frees it.
    WifiManager.WifiLock wifiLock = ((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

    try {
      if(wifiLock != null) {
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch(UnsupportedOperationException ex) {
          ex.printStackTrace();
        }
      }

      String absolutePath = file.getAbsolutePath();
      Intent downloadingIntent = new Intent();
      downloadingIntent.setAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.DOWNLOADING");
      downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if(sourceIntent != null) {
          // Request extras go in first so the FROM_URI and TO_PATH put afterwards replace any
          // same-named values.
          downloadingIntent.putExtras(sourceIntent.getExtras());
      }

      downloadingIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI", uri);
      downloadingIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.TO_PATH", absolutePath);
      this.broadcastManager.sendBroadcast(downloadingIntent);
      // The listener gets a copy of the request intent so its PROGRESS broadcasts carry the same
      // extras.
      this.progressListener = new FileDownloader.DownloadProgressListener(uri, new Intent(sourceIntent));
      Downloader.download(uri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
      return file;
    } catch(IOException ex) {
      ex.printStackTrace();
      this.sendError(uri, ex.getMessage(), sourceIntent);
    } finally {
      // isHeld avoids releasing a lock whose acquire failed above.
      if(wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return null;
  }

  private void sendCancelled (String uri, Intent sourceIntent) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null) {
        cancelledIntent.putExtras(sourceIntent.getExtras());
    }

    cancelledIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI", uri);
    this.broadcastManager.sendBroadcast(cancelledIntent);
  }

  private void sendError (String uri, String message, Intent sourceIntent) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if(sourceIntent != null) {
        errorIntent.putExtras(sourceIntent.getExtras());
    }

    errorIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI", uri);
    errorIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.ERROR_MESSAGE", message);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and the running listener so a download still in progress stops
    // reporting progress and ends as cancelled.
    this.cancelled = true;
    if(this.progressListener != null) {
      this.progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    // Cancels were handled in onStartCommand; here they only end their start.
    if("com.galbetra.FelizCumpleHermana.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }

    this.fromUri = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI");
    // Zero when absent, which the stale check in onStartCommand treats as matching any cancel.
    this.timestamp = intent.getLongExtra("com.galbetra.FelizCumpleHermana.extra.TIMESTAMP", 0L);
    String toPath = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galbetra.FelizCumpleHermana.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwriting is the default when the extra is missing.
    boolean overwrite = intent.getBooleanExtra("com.galbetra.FelizCumpleHermana.extra.OVERWRITE", true);
    if(this.fromUri == null || toPath == null) {
      // Reported as ERROR, with FROM_URI possibly null.
      this.sendError(this.fromUri, this.getString(R.string.error_invalid_parameters), intent);
    } else {
      File file = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Cancellation is checked before the result, so a download that completed while a cancel
      // arrived still ends as CANCELLED, sent here only if onStartCommand has not already sent it.
      if(this.cancelled) {
        if(!this.cancelledSent) {
          this.sendCancelled(this.fromUri, intent);
        }
      } else if(file != null) {
        String uri = this.fromUri;
        String absolutePath = file.getAbsolutePath();
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }

        downloadedIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.TO_PATH", absolutePath);
        this.broadcastManager.sendBroadcast(downloadedIntent);
      }
    }
  }

  /**
   * Runs on the main thread before the request is queued, so a cancel takes effect at once instead
   * of waiting behind the running download. Every intent, cancels included, is still passed to
   * super and so reaches onHandleIntent.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    if(intent != null) {
      String action = intent.getAction();
      if(action != null && action.equals("com.galbetra.FelizCumpleHermana.FileDownloader.action.CANCEL")) {
        String uri = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI");
        long cancelTimestamp = intent.getLongExtra("com.galbetra.FelizCumpleHermana.extra.TIMESTAMP", 0L);
        // A cancel request older than the current download does not apply to it
        // A zero on either side means no timestamp was given, and then the request counts as
        // current.
        boolean notStale = cancelTimestamp == 0L || this.timestamp == 0L || cancelTimestamp >= this.timestamp;

        // A cancel with no URI stops whatever is running; otherwise the URI must be non-empty,
        // equal the current one and not be stale. Example: with a current timestamp of 200, a
        // cancel stamped 150 is ignored, while one stamped 0 or 250 applies.
        if(uri == null || uri.length() > 0 && uri.equals(this.fromUri) && notStale) {
          this.cancelledSent = true;
          this.cancelled = true;
          if(this.progressListener != null) {
            this.progressListener.cancelled = true;
          }

          this.sendCancelled(this.fromUri, intent);
          this.stopSelf();
        }
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Relays Downloader's progress as PROGRESS broadcasts and hands the cancel flag back to it as
   * the return value of onProgress.
   */
  final class DownloadProgressListener
          implements Downloader.ProgressCallback
  {
    volatile boolean cancelled;
    private String fromUri;
    private Intent intent;
    /**
     * Zero until setTotalBytes is called, so until then PROGRESS reports a total of 0 and the
     * buffer size stays at its minimum.
     */
    private long totalBytes;

    DownloadProgressListener (String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    // 5% of the total size, but at least 2 MiB
    @Override
    public final int getBufferSize() {
      // Example: a 100 MiB total gives 5 MiB; a 10 MiB total gives 0.5 MiB, so 2 MiB is used. The
      // int cast drops any fraction.
      return Math.max((int)(this.totalBytes * 0.05D), 2048 * 1024);
    }

    @Override
    public final boolean onProgress (long progressBytes) {
      // After a cancel, no further PROGRESS broadcast is sent.
      if(!this.cancelled) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(this.intent != null) {
            progressIntent.putExtras(this.intent.getExtras());
        }

        progressIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI", this.fromUri);
        progressIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.TOTAL_BYTES", this.totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
      }

      return this.cancelled;
    }

    @Override
    public final void setTotalBytes (long totalBytes) {
      this.totalBytes = totalBytes;
    }
  }
}
