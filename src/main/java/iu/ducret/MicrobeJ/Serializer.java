/*
 * Saves a serializable object graph to a file with Java object serialization and reads it back,
 * showing progress monitors on the slow paths. Every write removes the old file before opening it.
 * Failures are reported through the ImageJ log, error dialogs or the status bar rather than
 * thrown.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.swing.ProgressMonitorInputStream;

public class Serializer {

	public static boolean writeObject(Object o, String file) {
		try {
			// RandomAccessFile in "rw" mode does not truncate an existing file, so deleting first
			// keeps a shorter object from leaving old trailing bytes.
			deleteFile(file);
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			FileOutputStream out = new FileOutputStream(raf.getFD());
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(o);
			oos.close();
			return true;
		} catch (IOException e) {
			IJ.log(">" + e);
			MJ.showError(">" + e);
			return false;
		}
	}

	public static boolean writeObject(final Object o, final String file, final long weight) {
		Thread thread = new Thread() {
			public void run() {
				try {
					deleteFile(file);
					RandomAccessFile raf = new RandomAccessFile(file, "rw");
					OutputStream out = new ProgressMonitorOutputStream(new FileOutputStream(raf.getFD()), "Saving",
							weight);
					ObjectOutputStream oos = new ObjectOutputStream(out);
					oos.writeObject(o);
					oos.close();
					out.close();
					IJ.showStatus("");
				} catch (Exception e) {
					IJ.log(">" + e);
					MJ.showError(">" + e);
				}
			}
		};
		// Off the event thread (a batch step) the caller reads the file next: it is written first.
		if (java.awt.EventQueue.isDispatchThread())
			thread.start();
		else
			thread.run();
		// True is returned whichever way the write ends; on the event thread the write may still
		// be running, and errors reach only the log and the dialog.
		return true;
	}

	public static Object readObject(String file) {
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			FileInputStream in = new FileInputStream(raf.getFD());
			BufferedInputStream buffered = new BufferedInputStream(
					new ProgressMonitorInputStream(IJ.getInstance(), "Reading ", in));
			ObjectInputStream inputStream = new ObjectInputStream(buffered);
			Object o = inputStream.readObject();
			inputStream.close();
			buffered.close();
			return o;
		} catch (java.lang.ClassNotFoundException e) {
			IJ.showStatus(">" + e);
		} catch (java.io.IOException e) {
			IJ.showStatus(">" + e);
		}
		// Null on any read or class-resolution failure, so callers must check for it.
		return null;
	}

	public static void deleteFile(String file) {
		File f = new File(file);
		if (f.exists())
			f.delete();
	}
}
