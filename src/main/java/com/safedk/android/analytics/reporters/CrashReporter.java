/*
 * Sends crash reports as JSON POST requests to baseUrl plus /v1/events, and only while the static
 * active mode is on. As the uncaught exception handler, it builds a CrashEvent and posts it on a
 * new thread. It waits up to two seconds for the result, and if the post did not succeed it saves
 * the report to a private file named safedk_crash_ plus a timestamp. It then hands the crash on to
 * the previous handler, if there is one. Caught exceptions are posted once for each distinct
 * toString text, with no waiting and no file. sendStoredReports later reads the saved files on a
 * background thread and sends them again.
 */
package com.safedk.android.analytics.reporters;

import android.content.Context;

import com.safedk.android.network.HttpConnectionWrapper;
import com.safedk.android.analytics.events.CaughtCrashEvent;
import com.safedk.android.analytics.events.CrashEvent;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reporting uncaught app crashes 
 */
public class CrashReporter extends ContextReporter implements UncaughtExceptionHandler {
    
    private static final String TAG = "CrashReporter";
    
    private static final String EVENTS_PATH = "/v1/events";
    
    private static final int CRASH_WAIT_MS = 2000;
    
    /**
     * Static, so each constructor that takes a URL replaces it for all instances. While it is
     * null, the URL string starts with "null", new URL throws, and sendReport returns false.
     */
    protected static String baseUrl = null;
    
    /**
     * Off by default. While it is false, neither handler reports anything, though
     * uncaughtException still forwards to the previous handler.
     */
    private static boolean activeMode = false;
    
    /**
     * Thread-safe set of the toString hash codes of caught exceptions already reported, kept for
     * the life of the process.
     */
    private static Set<Integer> reportedHashes = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    
    public static void setActiveMode(boolean useActiveMode) {
        activeMode = useActiveMode;
        Logger.d(TAG, "setting active mode to " + useActiveMode);
    }
    
    private final UncaughtExceptionHandler previousHandler;
    
    /**
     * Tri-state result shared with the sending thread: null while pending, then true or false as
     * written by sendReport. It is volatile so that the waiting loop sees the write.
     */
    private volatile Boolean reportSucceeded = null;
    
    /**
     * C'tor
     */
    public CrashReporter() {
        super();
        // With no previous handler, an uncaught crash is not forwarded anywhere after it is
        // reported.
        previousHandler = null;
    }
    
    /**
     * C'tor
     * @param ctx Context for reporter
     * @param previousHandler The previous Uncaught Exception Handler
     * @param urlBase base url string to send crash reports
     */
    public CrashReporter(Context ctx, UncaughtExceptionHandler previousHandler, String urlBase) {
        super(ctx);
        this.previousHandler = previousHandler;
        CrashReporter.baseUrl = urlBase;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        try {
            if (activeMode) {
                Logger.d(TAG, "Exception message: " + ex.getMessage());
                final JSONObject data = buildCrashJson(ex, true);

                final JSONObject report = new CrashEvent(data).toJson();
                // Reset before the send starts, so that a value left by an earlier send is not
                // taken as this one's result.
                reportSucceeded = null;
                
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        sendReport(report);                    
                    }
                    
                }).start();
                
                // Wait for send to read result, otherwise will be stored
                long startTime = System.currentTimeMillis();
                // Polls every 100 ms for at most CRASH_WAIT_MS. For example, a server that answers
                // after 2.5 s is still pending when the loop ends at about 2 s, so the report is
                // also stored.
                while (reportSucceeded == null && System.currentTimeMillis() - startTime < CRASH_WAIT_MS) {
                    Thread.sleep(100);
                }
                
                // Both a timeout (null) and a failed send (false) store the report. The name uses
                // the wait start time, so it carries the prefix that listCrashFiles looks for.
                if (reportSucceeded == null || !reportSucceeded) {
                	storeReport("safedk_crash_" + startTime, report);
                }                 
            }
            
        } catch (Throwable crashHandlerError) {
            // Reporting errors are logged and swallowed so that the finally block still reaches
            // the previous handler.
            Logger.d(TAG, "Handle uncaught exception failed", crashHandlerError);
        } finally {
            // Runs whether the report worked, failed or was skipped because active mode was off.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }            
        }
    }

    /**
     * Notify for caught exceptions
     * @param ex Exception to report
     */
    public void caughtException(Throwable ex) {
        try {
            // Without a context nothing is reported, even in active mode.
            if (context == null) {
                Logger.d(TAG, "Cannot document caught exception due to null context");
                return;
            }
            
            if (activeMode) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String stackTrace = sw.toString();
                Logger.d(TAG, "Caught SafeDK exception: " + ex.toString() + "\n" + stackTrace);
                
                // Duplicates are judged by the hash of the toString text (class name plus
                // message). The same type with a different message is reported again, and two
                // texts with equal hashes count as one.
                int hash = ex.toString().hashCode();
                if (reportedHashes.contains(hash)) { // already reported
                    Logger.e(TAG, "Excpetion already reported, skipping..", ex);
                    return;
                }
                
                final JSONObject data = buildCrashJson(ex, false);

                final JSONObject report = new CaughtCrashEvent(data).toJson();
                
                // Fired in the background without waiting; the result is not checked and nothing
                // is stored on failure.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        sendReport(report);                    
                    }                    
                }).start();
                
                // The hash is recorded once the send has started, not when it succeeds, so a
                // failed send is not retried for the same text.
                reportedHashes.add(hash);
            }
        } catch (Throwable reportEx) {
            Logger.e(TAG, "Failed to report caught crash", reportEx);
        }
    }

    /**
     * A null message leaves the "message" key out, since org.json's put removes a key given a null
     * value.
     */
    private JSONObject buildCrashJson(Throwable ex, boolean uncaught) throws JSONException {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        JSONObject data = new JSONObject();
        data.put("exception", ex.getClass().getName());
        data.put("message", ex.getMessage());
        data.put("stacktrace", sw.toString());
        data.put("uncaught", uncaught);
        return data;
    }
    
    /**
     * Returns true only for a response code from 200 to 300 inclusive, and writes the same value
     * into reportSucceeded for the wait loop. On any exception it returns false and leaves
     * reportSucceeded unchanged, so uncaughtException waits out its full timeout.
     */
    private boolean sendReport(JSONObject report) {
        try {
            String urlStr = baseUrl + EVENTS_PATH;
            URL url = new URL(urlStr);            
            OutputStreamWriter out = null;
            URLConnection con = null;
            String content = report.toString();
                    
            Logger.d(TAG, "Crash report url: " + url);

            con = url.openConnection();
            HttpConnectionWrapper httpCon = new HttpConnectionWrapper(con);
            Logger.d(TAG, "Crash report connection created");
            
            httpCon.setRequestMethod("POST");
            httpCon.setUseCaches(false);
            httpCon.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // The length counts UTF-8 bytes, not characters: a 10-character body with one two-byte
            // character gives 11.
            httpCon.setRequestProperty("Content-Length", Integer.toString(content.getBytes("UTF-8").length));
            
            Logger.d(TAG, "Crash report set properties");
            LogUtils.log(TAG, "Crash report output " + content);

            httpCon.setDoOutput(true);
            out = new OutputStreamWriter(httpCon.getOutputStream(), "UTF-8");
            try {
                out.write(content);
                out.flush();
            } finally {
                out.close();
            }
            LogUtils.log(TAG, "Crash report output done");
            
            int responseCode = httpCon.getResponseCode();            
            Logger.d(TAG, "Crash report response code " + responseCode);
            reportSucceeded = responseCode >= 200 && responseCode <= 300;
            return reportSucceeded;
                         
        } catch (MalformedURLException e1) {
            Logger.e(TAG, "Failed to report crash", e1);
        } catch (ProtocolException e) {
            Logger.e(TAG, "Failed to report crash", e);
        } catch (IOException e) {
            Logger.e(TAG, "Failed to report crash", e);
        } catch (Throwable e) {
            Logger.e(TAG, "Failed to report crash", e);            
        }
        return false;
    }

    private void storeReport(String filename, JSONObject report) {
        try {
            // MODE_PRIVATE creates or overwrites the file in the app's private files directory,
            // the same directory that listCrashFiles scans.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter out =  new OutputStreamWriter(fos);
            try {
                out.write(report.toString());
            } finally {
                out.close();
            }
        }  catch (UnsupportedEncodingException e) {
            Logger.d(TAG, "Storing crash report failed", e);
        } catch (IOException e) {
            Logger.d(TAG, "Storing crash report failed", e);
        } catch (Exception e) {
            Logger.d(TAG, "Storing crash report failed", e);
        }
    }
    
    /**
     *  Load crash reports that weren't sent and send them
     */
    public void sendStoredReports() {
    	
    	// The whole scan and resend runs on a new thread, so the caller is not blocked by file or
    	// network work.
    	new Thread(new Runnable(){

			@Override
			public void run() {
				try {
			    	File[] crashFiles = listCrashFiles();
			            
			        if (crashFiles == null) {
			        	return;
			        }
			        
			        // listFiles gives no set order, so which three files are handled on a given
			        // call is not fixed; the rest wait for a later call.
			        int i = 0;
			        for (File file : crashFiles) {
			            if (i++ == 3) { break; } // at most three files per run
		                InputStreamReader reader = null;
		                BufferedReader bufferedReader = null;
		                boolean sendFailed = false;
		                try {
		                    reader = new InputStreamReader(context.openFileInput(file.getName()));
		                    bufferedReader = new BufferedReader(reader);
		                    StringBuilder str = new StringBuilder();
		                    String stringRead;
		                    // Lines are joined without separators. This keeps the JSON intact,
		                    // because storeReport writes report.toString, which has no raw line
		                    // breaks.
		                    while ((stringRead = bufferedReader.readLine()) != null) {
		                        str.append(stringRead);
		                    }
		                    JSONObject report = new JSONObject(str.toString());
		                    // sendFailed becomes true only when sendReport returns false. An
		                    // exception while opening, reading or parsing leaves it false.
		                    sendFailed = !sendReport(report);
		                    
		                } catch (FileNotFoundException e) {
		                    Logger.e(TAG, "Reporting unsent crash failed", e);
		                } catch (JSONException e) {
		                    Logger.e(TAG, "Reporting unsent crash failed", e);
		                } catch (IOException e) {
		                    Logger.e(TAG, "Reporting unsent crash failed", e);
		                } catch (Throwable e) {
		                    Logger.e(TAG, "Reporting unsent crash failed", e);
		                } finally {
		                	// A file is kept for a later try only after a failed send. Sent files,
		                	// and files that could not be read or parsed, are deleted.
		                	if (!sendFailed) {
		                		file.delete();
		                	}
		                    try {
		                        if (reader != null) {
		                            reader.close();
		                        }
		                        if (bufferedReader != null) {
		                            bufferedReader.close();
		                        }
		                    } catch (IOException e) {
		                        Logger.e(TAG, "Failed to close readers in finally clause", e);
		                    }
		                }
			        }			        
				} catch (Throwable e) {
					// Errors outside a single file's handling go to caughtException, which reports
					// only when active mode is on and a context is set.
					caughtException(e);
				} 
				
			}
    		
    	}).start();
    	

    }

	/**
	 * Returns null if there is no files directory or the listing fails. Otherwise it returns only
	 * the files whose names start with the prefix storeReport uses.
	 */
	private File[] listCrashFiles() {
        File filesDir = context.getFilesDir();
        File[] crashFiles = null;
        if (filesDir != null) {
                crashFiles = filesDir.listFiles(new FileFilter() {              
                    public boolean accept(File pathname) {
                    	return pathname.getName().startsWith("safedk_crash_");
                    }
                });
        }
		return crashFiles;
	}
    
}
