/*
 * Worker thread that copies text resources, looked up next to MobileCore on the class path, into
 * the app's private files directory line by line. Each file is handled in turn, failures are
 * reported and skipped, and then the listener runs on this same worker thread. Callers start it
 * with start().
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class ReadFileAsyncTask extends Thread {
    /**
     * Resolved with MobileCore.class.getResourceAsStream, so names without a leading slash are
     * looked up relative to MobileCore's package.
     */
    private String[] mFileNames;
    private Context mContext;
    private OnPostListener mListener;

    protected interface OnPostListener {
        public void onPostCalled();
    }

    public ReadFileAsyncTask(OnPostListener listener, Context context, String... fileNames) {
        this.mListener = listener;
        this.mContext = context;
        this.mFileNames = fileNames;
        // Highest thread priority, so copying competes strongly with other threads.
        this.setPriority(Thread.MAX_PRIORITY);

    }

    public void run() {
        for (String fileName : mFileNames) {
            readFile(fileName);
        }
        // Runs after every file has been tried, failed ones included, and not on the UI thread.
        mListener.onPostCalled();

    }

    @SuppressLint("NewApi")
    private void readFile(String fileName) {

        InputStream inputStream = null;
        BufferedReader bReader = null;
        BufferedWriter bWriter = null;
        FileOutputStream fos = null;
        try {
            inputStream = MobileCore.class.getResourceAsStream(fileName);
            if (inputStream != null) {
                bReader = new BufferedReader(new InputStreamReader(inputStream));

                String line = null;
                // Written under the same name in getFilesDir(); false overwrites any existing
                // copy.
                fos = new FileOutputStream(mContext.getFilesDir().getPath() + "/" + fileName, false);
                bWriter = new BufferedWriter(new OutputStreamWriter(fos));

                while ((line = bReader.readLine()) != null) {
                    // readLine drops line terminators, so each line is written with a new one.
                    bWriter.write(line);
                    // newLine writes the platform separator, so the copy ends with a line break
                    // even if the source did not.
                    bWriter.newLine();
                }
                bWriter.flush();
                fos.flush();
                bWriter.close();
                fos.close();
                bReader.close();
                inputStream.close();
            } else {
                // A missing resource creates no output file and is only logged.
                Logger.log("ReadFileAsyncTask / ReadFile | is is null", 55);
            }
        } catch (Exception e) {
            // Any read or write error is reported; a partly written file may remain.
            MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
        } finally {
            try {
                if (bWriter != null) {
                    bWriter.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (bReader != null) {
                    bReader.close();
                }
                if (inputStream != null) {
                    bReader.close();
                }
            } catch (IOException e) {
                MobileCoreReportData.openReport(ReportingConsts.EReportType.REPORT_TYPE_ERROR).setError(e).send();
            }
        }

        // Logged once per file, whether or not the copy succeeded.
        Logger.log("finished loading agreement", 55);
    }
}
