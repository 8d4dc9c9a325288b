/*
 * Downloads an HTTP resource into a local file on a background thread, and can append to a partial
 * file already on disk. start stores the target path and runs run on a new thread; run resets the
 * flags and calls transfer, turning any exception into an alert. transfer opens the connection
 * through the session and opens, deletes or creates the file. It sends a Range header, then twice
 * waits on the shared DownloadController.alertShowing flag for the user to answer a dialog before
 * copying the body in chunks. setActive(false) during either wait aborts; cancel sets a flag the
 * copy loop checks after each chunk, and closeStreams runs at the end.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class HttpDownloader implements Cancellable, Runnable {
	private Thread thread = null;
	private boolean active = false;
	private final DownloadController session;
	private String path;
	private volatile boolean stopRequested;
	private boolean finished;
	private HttpConnection connection;
	private InputStream input;
	private FileConnection file;
	private OutputStream output;

	public HttpDownloader(DownloadController session) {
		this.session = session;
	}

	public final void start(String path) {
		// Marks the app busy; closeStreams clears it when transfer ends.
		AppMain.busy = true;
		this.path = path;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void run() {
		try {
			// reset has to come first, or a stopRequested or inactive state left by an earlier
			// download would end this one early.
			this.reset();
			this.transfer();
		} catch (SecurityException e) {
			AppMain.showAlert(StringTable.get(187), StringTable.get(226), this.session.mainForm);
		} catch (Exception e) {
			AppMain.showAlert(StringTable.get(187), StringTable.get(227) + e.getMessage(), this.session.mainForm);
		}

	}

	/**
	 * Sets active to true, the value that lets transfer go on after a confirmation.
	 * setActive(false) before the alert closes makes it stop.
	 */
	public final void reset() {
		this.stopRequested = false;
		this.finished = false;
		this.active = true;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Only sets a flag: the copy loop sees it after its current chunk, and a failure after it
	 * returns quietly instead of raising an error.
	 */
	public final void cancel() {
		this.stopRequested = true;
	}

	/**
	 * Only lowers the worker's priority and drops this reference to it; the copy loop keeps going
	 * until stopRequested is set or the stream ends.
	 */
	public final void stop() {
		this.thread.setPriority(Thread.MIN_PRIORITY);
		this.thread = null;
	}

	public final boolean isCancelled() {
		return this.stopRequested;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void transfer() throws Exception {
		if (!AppMain.dirty || DownloadController.stopped) {
			this.session.showProgress(true, false, 0L, 0L, 0L, 0L);
		}

		// stage records the last step reached, and the catch appends it as errcode; a failure in
		// file.create reports errcode=5.
		int stage = 1;

		try {
			this.connection = this.session.openConnection();
			// A missing connection after a cancel returns quietly, and finally still runs.
			if (this.connection == null) {
				if (!this.stopRequested) {
					throw new IOException(StringTable.get(219));
				}
				return;
			}

			stage = 2;
			this.file = (FileConnection)Connector.open("file:///" + this.path, Connector.READ_WRITE);
			if (this.file == null) {
				throw new Exception(StringTable.get(220));
			}

			stage = 3;
			boolean fileExists = this.file.exists();
			stage = 4;
			// Without resume, an existing file needs confirmation. The worker yields until
			// alertShowing is cleared.
			if (!AppMain.resume && fileExists) {
				DownloadController.alertShowing = true;
				this.session.showErrorAlert(-1, -1L, false);

				// Spins until the dialog side clears alertShowing; active must already be set by
				// then.
				do {
					Thread.yield();
				} while(DownloadController.alertShowing);

				if (!this.active) {
					this.cancel();
					return;
				}

				try {
					this.file.delete();
					fileExists = false;
				} catch (Exception e) {
					throw new Exception(StringTable.get(221) + e.toString());
				}
			}

			stage = 5;
			if (!fileExists) {
				try {
					this.file.create();
				} catch (Exception e) {
					throw new Exception(StringTable.get(222) + e.toString());
				}
			}

			stage = 6;
			// Free space is capped to the int range, then 1024 is subtracted: 5,000,000 free gives
			// 4,998,976 for the dialog.
			int available = (int)Math.min(this.file.availableSize(), Integer.MAX_VALUE) - 1024;
			stage = 7;
			long length = 0L;
			// On resume the request starts at the current size: 1000 bytes on disk sends
			// "bytes=1000-", and output opens at offset 1000.
			if (AppMain.resume) {
				length = this.file.fileSize();
			}

			stage = 8;
			// The Range header must be set before getHeaderField, because reading a header sends
			// the request and ends the setup phase.
			this.connection.setRequestProperty("Range", "bytes=" + length + "-");
			this.session.acceptRanges = this.connection.getHeaderField("Accept-Ranges");
			// Any Accept-Ranges value other than "none", in any case, counts as support; a missing
			// header counts as none.
			if (this.session.acceptRanges != null && !this.session.acceptRanges.toUpperCase().equals("NONE")) {
				this.session.rangeSupported = true;
			} else {
				this.session.rangeSupported = false;
				if (AppMain.resume && !this.session.rangeSupported) {
					throw new IOException("Сервер не поддерживает докачивания");
				}
			}

			stage = 9;
			this.output = this.file.openOutputStream(length);
			stage = 10;
			// getLength gives -1 when the server sends no length.
			long contentLength = this.connection.getLength();
			byte[] buf = null;
			stage = 11;
			DownloadController.alertShowing = true;
			this.session.showErrorAlert(available, contentLength, this.session.rangeSupported);

			do {
				Thread.yield();
			} while(DownloadController.alertShowing);

			if (!this.active) {
				this.cancel();
				return;
			}

			// On resume the server reports only the rest, so the total adds what is on disk: 1000
			// plus 4000 gives 5000.
			if (AppMain.resume && contentLength >= 0L) {
				contentLength += length;
			}

			// Reads when starting fresh, or when the file is shorter than a known total. A
			// complete file skips reading.
			// An unknown total (-1) reads too.
			if (length == 0L || contentLength < 0L || length < contentLength) {
				long started = System.currentTimeMillis();
				long drecv = length;
				if (!AppMain.dirty || DownloadController.stopped) {
					this.session.showProgress(false, true, 0L, contentLength, drecv, 0L);
				}

				this.input = this.connection.openInputStream();
				stage = 12;
				this.session.responseCode = this.connection.getResponseCode();
				// A full answer (200) to a resumed download's range would land after the bytes on disk.
				if (length > 0L && this.session.responseCode == 200) {
					throw new IOException("Сервер не поддерживает докачивания");
				}
				// Only 200 and 206 count as success; any other code fails with its message.
				if (this.session.responseCode != 200 && this.session.responseCode != 206) {
					throw new Exception("HTTP " + this.session.responseCode + ": " + this.connection.getResponseMessage());
				}

				stage = 13;

				try {
					// Tries a 3 KB buffer and falls back to 1 KB after a collection if memory is
					// short.
					buf = new byte[3072];
				} catch (OutOfMemoryError e) {
					System.gc();
					buf = new byte[1024];
				}

				stage = 14;

				int read;
				while((read = this.input.read(buf, 0, buf.length)) != -1) {
					drecv += read;
					DownloadController.fetchCount += read;
					this.output.write(buf, 0, read);
					// Flushing each chunk keeps the file holding every byte received, so a later
					// resume starts from the right offset.
					this.output.flush();
					if (!AppMain.dirty || DownloadController.stopped) {
						this.session.showProgress(false, false, started, contentLength, drecv, length);
					}

					Thread.yield();
					// Checked after the write, so the last chunk read is kept.
					if (this.stopRequested) {
						break;
					}
				}

				stage = 15;
				DownloadController.fetchCount += 300;
			}

			if (!this.stopRequested && !AppMain.exitWhenDone) {
				AppMain.showAlert(StringTable.get(207), StringTable.get(224), this.session.mainForm);
			}

			// When exiting after completion, the cancel command is issued on the main form instead
			// of showing the completion alert.
			if (!AppMain.dirty && !this.stopRequested && AppMain.exitWhenDone) {
				this.session.commandAction(this.session.cancelCommand, this.session.mainForm);
			}
		} catch (Exception e) {
			// Errors after a cancel are dropped, since closing under a running read can throw.
			if (this.stopRequested) {
				this.stopRequested = true;
				return;
			}

			throw new Exception(e.toString() + " errcode=" + stage);
		} finally {
			// Runs on every path out, including the early returns after a cancel.
			this.closeStreams();
			this.finished = true;
			this.session.showFinishedCommands();
		}

	}

	/**
	 * Each resource closes in its own try so one failure does not skip the rest; nulling the
	 * fields makes a second call do nothing.
	 */
	public final void closeStreams() {
		try {
			if (this.output != null) {
				this.output.close();
				this.output = null;
			}
		} catch (Exception e) {
			AppMain.showAlert(StringTable.get(187), StringTable.get(225) + e.toString(), this.session.mainForm);
		}

		try {
			if (this.file != null) {
				this.file.close();
				this.file = null;
			}
		} catch (Exception e) {
			AppMain.showAlert(StringTable.get(187), StringTable.get(228) + e.toString() + StringTable.get(229), this.session.mainForm);
		}

		try {
			if (this.input != null) {
				this.input.close();
				this.input = null;
			}
		} catch (Exception e) {
			AppMain.showAlert(StringTable.get(187), StringTable.get(230) + e.toString(), this.session.mainForm);
		}

		try {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		} catch (Exception e) {
			AppMain.showAlert(StringTable.get(187), StringTable.get(231) + e.toString(), this.session.mainForm);
		}

		AppMain.busy = false;
		System.gc();
	}
}
