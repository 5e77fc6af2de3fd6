package com.tencent.authsdk.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * logcat日志记录
 */

public class LogcatRecorder {

	/**
	 * Single shared instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static LogcatRecorder instance = null;
	
	private int pid;
	
	private LogcatReader reader = null;

	private static String logDir;

	public void prepareLogDir(Context cx)
	{
		// Uses external storage under the package name when it is mounted, otherwise app-private
		// files; the chosen path lands in the static logDir that start() reads.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + cx.getPackageName() + File.separator + "logcat";
		else
			logDir = cx.getFilesDir().getAbsolutePath()  + File.separator +  "logcat";

		Log.d("Tencent-tag",logDir);
		File dir = new File(logDir);

		if(!dir.exists())
		{
			// If the directory cannot be created, the reader's file open fails later and nothing
			// is written.
			dir.mkdirs();
		}
	}

    public static LogcatRecorder getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatRecorder(context);
		}
		
		return instance;
	}
	
	private LogcatRecorder(Context context) {

	   prepareLogDir(context);
        
        // The pid is captured once; only output lines containing this number as text are written
        // out.
        pid = android.os.Process.myPid();
	}

	public void start() {
		if (reader == null) {
			// The reader is kept until stop() clears it and started only here, when just made, so
			// a second start() without stop() leaves the running reader alone, and a start() after
			// stop() builds a new thread and opens the file again.
			reader = new LogcatReader(String.valueOf(pid),logDir);
			reader.start();
		}
	}	
	
	public void stop() {
		if (reader != null) {
			reader.cancel();
			reader = null;
		}
	}

	private class LogcatReader extends Thread {
		private Process process;
		private  BufferedReader bufferedReader = null;
		private volatile boolean running = true;
		private String   pidTag;
        private FileOutputStream logFileStream = null;
		private BufferedWriter logWriter;
		String[] command;
		LogcatReader(String pid,String dir) {
			this.pidTag = pid;

			try {
				// One file per day, named logcat-yyyy-MM-dd.log and opened for append, so restarts
				// on the same day add to the same file.
				File file = new File(dir , "logcat-" + DateFormats.dateStamp() + ".log");
                logFileStream = new FileOutputStream(file, true);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// No shell runs the command, so logcat is its only argument; the loop below keeps the
			// lines that hold the pid.
			 command = new String[]{"logcat"};
		
		}

		/**
		 * running is only read between lines, so the thread stops once the next line arrives or
		 * the stream ends.
		 */
		void cancel() {
			running = false;
		}

		@Override
		public void run() {
			try {
				process = Runtime.getRuntime().exec(command);
				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
				String line = null;
            	while (running && (line = bufferedReader.readLine ()) != null && 
            			running) {
            		if (line.length () == 0) {
            			continue;
            		}

					// logFileStream stays null if the open failed; lines are then still read but
					// dropped.
					if (logFileStream != null && line.contains(this.pidTag)) {
						logFileStream.write((DateFormats.dateTimeStamp() + "  " + line + "\n").getBytes());
                    }
            	}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
        		// Destroying the logcat process ends its output.
        		if (process != null) {
        			process.destroy();
        			process = null;
        		}
        		
            	if (bufferedReader != null) {
            		try {
            			bufferedReader.close();
            			bufferedReader = null;
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
            	}

            	if (logFileStream != null) {
        			try {
						logFileStream.close();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
            		logFileStream = null;
            	}
            	
            	if (logWriter != null) {
            		try {
                		logWriter.close();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
            		logWriter = null;
            	}
        	}
		}

	}

	static class DateFormats {

		static String dateStamp() {
			// A new SimpleDateFormat per call avoids sharing one instance across threads, since
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			Date currDate = new Date(System.currentTimeMillis());
			return simpleDateFormat.format(currDate);
		}

		static String dateTimeStamp() {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date currDate = new Date(System.currentTimeMillis());
			return simpleDateFormat.format(currDate);
		}

	}
	
}
