/*
 * Downloads one URI to a local file for each queued intent, on the IntentService worker thread. It
 * reports through LocalBroadcastManager: DOWNLOADING before the transfer, PROGRESS from
 * DownloadProgress callbacks, then DOWNLOADED, ERROR or CANCELLED. Each broadcast first copies the
 * start intent's extras and then overwrites FROM_URI and the other result keys. A CANCEL intent is
 * handled on the main thread in onStartCommand, which sets volatile flags that the worker sees
 * through reportProgress. fromUri and timestamp record the running download so that a cancel
 * request can be matched against it.
 */
package net.mivorio.dev24266.app186185;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * These three are volatile because the worker thread writes fromUri and timestamp while
	 * onStartCommand reads them, and cancelled is set on the main thread but read on the worker.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

    /**
     * A new listener is created for each download; onStartCommand and onDestroy flip its cancelled
     * flag.
     */
    volatile DownloadProgress progressListener;

	android.support.v4.content.LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this manager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marking both flags makes the running transfer's next reportProgress call return true to
		// DownloadUtils.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("net.mivorio.dev24266.app186185.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand has already handled it.
			return;
		}
		fromUri = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.FROM_URI");
		// A timestamp of 0 means none was given, and onStartCommand then lets any cancel for this
		// URI match.
		timestamp = intent.getLongExtra("net.mivorio.dev24266.app186185.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev24266.app186185.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra means existing files are replaced.
		boolean overwrite = intent.getBooleanExtra("net.mivorio.dev24266.app186185.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// cancelled is checked before the result, so a download cancelled midway reports
			// CANCELLED even if a file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else {
				if (file != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        // Extras from the request come first, so the FROM_URI and TO_PATH put
                        // below win. TO_PATH becomes the resolved absolute path, which differs
                        // from the request when it named a directory.
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    broadcastIntent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("net.mivorio.dev24266.app186185.extra.TO_PATH", file.getAbsolutePath());

                    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else {
			// Sent when either FROM_URI or TO_PATH is missing; FROM_URI in the broadcast may be
			// null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

		File toFile;

		if (fromUri == null || toPath == null) {
			return null;
		}

		toFile = new File(toPath);
		if (toFile.isDirectory()) {
			// A directory target takes a file name guessed from the source URI. If none can be
			// found, this throws rather than reporting an error broadcast.
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null) {
				toFile = new File(toFile, fileName);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		if (!overwrite && toFile.exists()) {
			// An existing file with overwrite off returns at once, with no DOWNLOADING broadcast,
			// and onHandleIntent still sends DOWNLOADED for it.
			return toFile;
		} else {

			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full-mode Wi-Fi lock keeps the Wi-Fi radio active during the transfer.
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired.
                    wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is only logged, and the download goes ahead without the
						// lock.
						e.printStackTrace();
					}
				}

                String toFileString = toFile.getAbsolutePath();

                Intent intent;
                Bundle extras;

                // Broadcast DOWNLOADING
                intent = new Intent();
                extras = null;

                intent.setAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    extras = originalIntent.getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                }

                intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev24266.app186185.extra.TO_PATH", toFileString);

                broadcastManager.sendBroadcast(intent);

                // The copied intent carries the request's extras into every progress broadcast.
                progressListener = new DownloadProgress(fromUri, new Intent(originalIntent));

                // An IOException from here becomes an ERROR broadcast and a null return. Other
                // exceptions pass through, but the finally block still runs.
                DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

				return toFile;
			} catch (IOException e) {
                e.printStackTrace();
                String errorMessage = e.getMessage();
                broadcastError(fromUri, errorMessage, originalIntent);
				return null;
			} finally {
				// Runs on every exit from the try block, so the lock is released after success,
				// error or a thrown exception.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}

    /**
     * DownloadUtils calls this during the transfer. Its volatile cancelled flag is set from the
     * main thread.
     */
    final class DownloadProgress implements DownloadUtils.ProgressListener {

        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(final long totalProgressBytes) {

            if (!cancelled) {
                broadcastProgress(fromUri, totalProgressBytes, totalBytes, originalIntent);
            }

            // The return value tells DownloadUtils whether a cancel was requested; once it is
            // true, no more PROGRESS broadcasts go out.
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total size, but at least 2097152 bytes. A 100,000,000-byte file gives
            // 5,000,000, a 10,000,000-byte file gives 500,000 and so uses the minimum, and a total
            // still at 0 gives the minimum.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("net.mivorio.dev24266.app186185.FileDownloader.action.CANCEL")) {
					String inFromUri = intent.getStringExtra("net.mivorio.dev24266.app186185.extra.FROM_URI");
					long inTimestamp = intent.getLongExtra("net.mivorio.dev24266.app186185.extra.TIMESTAMP", 0);
					// If the current download started at 1000 and the cancel carries 900, useThis
					// is false and the older cancel is ignored. A 0 on either side always matches.
					boolean useThis = inTimestamp == 0 || timestamp == 0 || inTimestamp >= timestamp;
					// A cancel request without a source URI cancels the current download
					if (inFromUri == null || (inFromUri.length() > 0 && inFromUri.equals(fromUri) && useThis)) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						broadcastCancelled(fromUri, intent);
						// stopSelf leads to onDestroy, which sets the cancel flags again.
						stopSelf();
					}
				}
			}
		}

		// The cancel intent still goes to the superclass, so it is queued for onHandleIntent,
		// which skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String fromFile, String errorMessage, Intent originalIntent) {

		Intent intent = new Intent();
		Bundle extras = null;

		intent.setAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			extras = originalIntent.getExtras();
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", fromFile);
		// The message may be null, for example when an IOException has none.
		intent.putExtra("net.mivorio.dev24266.app186185.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastCancelled(String fromFile, Intent originalIntent) {

		Intent intent = new Intent();
		Bundle extras = null;

		intent.setAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			extras = originalIntent.getExtras();
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", fromFile);

		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastProgress(String fromFile, long progressBytes, long totalBytes, Intent originalIntent) {

		Intent intent = new Intent();
		Bundle extras = null;

		intent.setAction("net.mivorio.dev24266.app186185.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			extras = originalIntent.getExtras();
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("net.mivorio.dev24266.app186185.extra.FROM_URI", fromFile);
		intent.putExtra("net.mivorio.dev24266.app186185.extra.PROGRESS_BYTES", progressBytes);
		// The total is whatever setTotalBytes last stored, or 0 if it has not been called yet.
		intent.putExtra("net.mivorio.dev24266.app186185.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(intent);

	}

}
