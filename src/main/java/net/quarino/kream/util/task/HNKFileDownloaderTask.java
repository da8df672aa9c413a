/*
 * Downloads a URL's bytes into a given file on a worker thread and returns that file, or null for
 * a null argument or any IO failure. The target file is created first. The stream is then copied
 * in 1 KB chunks and flushed, and the nested finally blocks close the output streams before the
 * input streams.
 */
package net.quarino.kream.util.task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Description : 서버에서 다운로드 받기 위해 사용.
 */
public abstract class HNKFileDownloaderTask extends BaseAsyncTask<File> {

    private String mUrl;
    private File mDownloadTargetPath;

    public HNKFileDownloaderTask(String url, File outPath) {
        mUrl = url;
        mDownloadTargetPath = outPath;
    }

    @Override
    public File doJob() {
        // Stays null unless the copy completes, so a null result is the only sign of failure.
        File outFile = null;

        if(mUrl == null || mDownloadTargetPath == null) {
            return outFile;
        }


        try {
            // Returns false without error when the file already exists; the FileOutputStream below
            // truncates it in either case.
            mDownloadTargetPath.createNewFile();

            URL aURL = new URL(mUrl);
            URLConnection conn = aURL.openConnection();
            // Connecting and each read are limited to 2 seconds.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                FileOutputStream f = new FileOutputStream(mDownloadTargetPath);
                BufferedOutputStream bos = new BufferedOutputStream(f);
                try {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = bis.read(buffer)) > 0) {
                        bos.write(buffer, 0, len1);
                    }
                    bos.flush();
                } finally {
                    bos.close();
                    f.close();
                }
            } finally {
                bis.close();
                is.close();
            }

            outFile = mDownloadTargetPath;

        } catch (IOException e) {
            // Also catches the MalformedURLException from new URL and timeout exceptions, since
            // both are IOExceptions; they are only logged.
            e.printStackTrace();

        }

        return outFile;
    }
}
