/*
 * Stores tracking records in an append-only file under the app's files directory and hands them
 * out for upload through a second, pending file. write appends to the main file. read either
 * reuses an existing pending file or renames the main file to it, then sets a lock so no second
 * stream is handed out until complete deletes the pending file or unlock releases it for a retry.
 * New writes go to a fresh main file while the pending one is being read.
 */
package com.mirolio.appreneur;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class NDatabaseFile {
  private File filePath;
  private File pendingFilePath;
  private AtomicBoolean lock = new AtomicBoolean(false);

  public NDatabaseFile(Context context) {
    File dir = new File(String.format(Locale.US, "%s/nlogs/", context.getFilesDir().getPath()));
    dir.mkdirs();

    filePath = new File(dir, "track.csv");
    pendingFilePath = new File(dir, "track_pending.csv");
  }

  void reset() {
    try {
      if (filePath.exists()) {
        filePath.delete();
      }
      if (pendingFilePath.exists()) {
        pendingFilePath.delete();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Appends the bytes in the platform default charset; errors are printed and the record is
   * dropped.
   */
  synchronized void write(String data) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(filePath, true);
      out.write(data.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      IOUtils.close(out);
    }
  }

  /**
   * Returns null while locked or when neither file exists; a leftover pending file is served
   * first, so its records are not replaced by the rename.
   */
  synchronized InputStream read() {
    if (lock.get() == true) {
      return null;
    }
    FileInputStream in = null;
    try {
      if (pendingFilePath.exists()) {
        in = new FileInputStream(pendingFilePath);
        lock.set(true);
      } else if (filePath.exists()) {
        filePath.renameTo(pendingFilePath);
        in = new FileInputStream(pendingFilePath);
        lock.set(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return in;
  }

  void complete() {
    pendingFilePath.delete();
    lock.set(false);
  }

  void unlock() {
    lock.set(false);
  }

  boolean exist() {
    return filePath.exists();
  }
  
  /**
   * Deletes the main file once it grows past 10 MiB (10,485,760 bytes); the pending file is not
   * checked.
   */
  void validateFile() {
    if (filePath.exists()) {
      if (filePath.length() > 10 * 1024 * 1024) {
        Log.i(this.getClass().getSimpleName(), "validateFile(" + filePath.length());
        filePath.delete();
      }
    }
  }

  long length() {
    return filePath.exists() ? filePath.length() : 0;
  }
}
