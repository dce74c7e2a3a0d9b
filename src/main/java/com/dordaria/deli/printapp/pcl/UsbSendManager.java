/*
 * Queues byte chunks and sends them in push order through UsbHelper from one background sender
 * thread, which ends after 3 s without data. Chunks stay in memory until more than 20 MB is
 * pending; later ones go to files under cachePath and are read back only once the memory queue is
 * empty. All state is static: init must run first to set cachePath and clear isError. After a
 * failed send, push refuses data until init runs again.
 */
package com.dordaria.deli.printapp.pcl;

import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.UsbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Random;

public class UsbSendManager {

	private static String TAG = "SendMgr";
	private static LinkedList<byte[]> queue = new LinkedList<>();
	private static LinkedList<String> fileQueue = new LinkedList<>();

	private static boolean isSending = false;

	public static boolean isError = false;
	public static String cachePath = "";
	public static long totalSize = 0;

	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Stays on until stop or init, even after memory drains, so every later push goes to a file.
	 */
	private static boolean fileMode = false;

	public static void init(String cachePath) {
		isError = false;
		totalSize = 0;
		UsbSendManager.cachePath = cachePath;
		fileMode = false;
		try {
			File file = new File(cachePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception ex) {
			Log.w(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns -1 after an earlier failure or when a cache file cannot be written, else 0; null or
	 * empty data is dropped but still starts the sender.
	 */
	public static int push(byte[] data) {
		if (isError) {
			return -1;
		}
		if (data != null && data.length > 0) {
			if (fileMode) {
				synchronized (fileQueue) {
					String fileName = saveToFile(data);
					if(fileName == null)
					{
						isError = true;
						return -1;
					}
					fileQueue.addLast(fileName);
				}
			} else {
				synchronized (queue) {
					queue.addLast(data);
					
					// Past 20 MB in memory, further data is cached in files
					totalSize += data.length;
					if (totalSize > 20 * 1024 * 1024) {
						Log.d(TAG, "FileMode is On");
						fileMode = true;
					}
				}
			}
		}
		startSend();
		return 0;
	}

	public static int size() {
		synchronized (queue) {
			return queue.size() + fileQueue.size();
		}
	}

	/**
	 * isSending, tested and set under the class lock, keeps a second thread from starting while
	 * one is marked running; that thread picks up new data.
	 */
	private static synchronized void startSend() {
		if (isSending) {
			return;
		}
		isSending = true;
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				long lastSend = System.currentTimeMillis();
				while (isSending) {
					try {
						byte[] data = null;
						synchronized (queue) {
							if (queue.size() > 0) {
								data = queue.removeFirst();
								totalSize -= data.length;
							}
						}
						// Files are read only when no memory chunk was found, keeping memory
						// chunks ahead of the file chunks pushed after them.
						if (fileMode) {
							if (data == null) {
								synchronized (fileQueue) {
									if (fileQueue.size() > 0) {
										String fileName = fileQueue
												.removeFirst();
										data = loadFromFile(fileName);
									}
								}
							}
						}
						if (data != null) {
							boolean ret = UsbHelper.getInstance().sendFile(null,
									data, -1);
							// A failed send sets isError, and stop discards everything still
							// queued, cache files included.
							if (!ret) {
								isError = true;
								stop();
								break;
							}
							lastSend = System.currentTimeMillis();
						} else {
							Thread.sleep(100);

							// Stop the sender after 3 s without data
							long waittime = System.currentTimeMillis()
									- lastSend;
							if (waittime > 3000) {
								Log.d(TAG, "sending timeout");
								break;
							}
						}
					} catch (Exception ex) {
						Log.w(TAG, ex.getMessage(), ex);
						try {
							Thread.sleep(100);
						} catch (Exception e2) {

						}
					}
				}
				isSending = false;
				// Data pushed while this sender was timing out would otherwise wait for the next push.
				if (size() > 0) {
					startSend();
				}
			}
		});
		task.setDaemon(false);
		task.start();
	}

	public static void stop() {
		isSending = false;
		synchronized (queue) {
			queue.clear();
		}
		synchronized (fileQueue) {
			fileQueue.clear();
		}
		totalSize = 0;
		fileMode = false;
		try {
			Log.d(TAG, "clear cache file");
			
			// cachePath must be a directory: if it is not, listFiles returns null and the loop
			// throws into the catch.
			File cf = new File(cachePath);
			File[] fileList = cf.listFiles();
			for(File file: fileList)
			{
				file.delete();
			}
			
			Log.d(TAG, "clear cache file done.");
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	private static String saveToFile(byte[] data) {
		Log.d(TAG, "cacheFile:" + data.length);
		// The suffix is a remainder from -999 to 999; on a name clash the loop waits 1 ms and
		// draws again. cachePath is joined without a separator, so it must end in one for the file
		// to land in the directory init creates.
		String fileName = System.currentTimeMillis() + "_" + (random.nextInt() % 1000);
		String cacheFileName = cachePath + fileName;
		File cacheFile = new File(cacheFileName);
		try {
			while (cacheFile.exists()) {
				Thread.sleep(1);

				fileName = System.currentTimeMillis() + "_" + (random.nextInt() % 1000);
				cacheFileName = cachePath + fileName;
				cacheFile = new File(cacheFileName);
			}
			try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
				fos.write(data, 0, data.length);
			}
			Log.d(TAG, "cache done.");
			return fileName;
		} catch (Exception ex) {
			Log.w(TAG, ex.getMessage(), ex);
			return null;
		}
	}

	private static byte[] loadFromFile(String fileName) {
		Log.d(TAG, "load cache");
		try {
			String cacheFileName = cachePath + fileName;
			File cacheFile = new File(cacheFileName);
			if (cacheFile.exists()) {
				byte[] data;
				try (FileInputStream fis = new FileInputStream(cacheFile)) {
					// Reads available() bytes in one read; a missing or unreadable file yields
					// null, which the sender treats as an idle pass.
					data = new byte[fis.available()];
					fis.read(data, 0, data.length);
				}
				cacheFile.delete();
				Log.d(TAG, "load cache done");
				return data;
			} else {
				return null;
			}
		} catch (Exception ex) {
			Log.w(TAG, ex.getMessage(), ex);
			return null;
		}
	}
}
