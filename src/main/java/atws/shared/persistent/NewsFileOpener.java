/*
 * Writes a news item's content bytes to a file in the app's private storage and opens it in an
 * external viewer through a FileProvider content URI. It later deletes such files by their shared
 * name prefix. Failures while writing or opening are logged and shown to the user as a long toast
 * rather than thrown.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import app.LogUtils;

import atws.shared.lang.ResourceLookup;
import atws.shared.AppResources.StringRes;
import atws.shared.ui.table.Predicate;

import news.NewsFeed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewsFileOpener {

    /**
     * Stores the news content in a private app file and opens it with a matching viewer.
     */
    public static void saveAndOpenNews(NewsFeed.NewsDetailsBuilder newsData, Context context) {
        boolean isPdf = newsData.isPdfContent();
        if (LogUtils.isVerbose()) {
            LogUtils.logRecord("Ext. Storage saveAndOpenNews ID=" + newsData.getNewsId() + ", isPdf=" + isPdf);
        }
        // Punctuation is stripped from the id, and the extension follows the content type. For
        // example, id 12-34.5 with HTML content gives atws_news_12345.html. The prefix must match
        // the one deleteNewsFiles looks for.
        String fileName = "atws_news_" + newsData.getNewsId().replaceAll("\\p{Punct}", "") + (isPdf ? ".pdf" : ".html");
        FileOutputStream output = null;
        try {
            output = openOutputFile(context, fileName);
            output.write(newsData.getContentBytes());
            output.flush();
            output.close();
            // Setting the stream to null after the explicit close stops the finally block from
            // closing it again. The finally close only runs when an earlier step threw.
            output = null;
            // getFileStreamPath resolves the same private directory that openFileOutput wrote to.
            openWithViewer(context.getFileStreamPath(fileName), context, isPdf ? "application/pdf" : "text/html");
        } catch (IOException e) {
            LogUtils.logError("Can't create file '" + fileName + "'", e);
            Toast.makeText(context, ResourceLookup.getString(StringRes.EXTERNAL_STORAGE_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    LogUtils.logError("Can't close output", e);
                }
            }
        }
    }

    public static FileOutputStream openOutputFile(Context context, String fileName) throws FileNotFoundException {
        FileOutputStream output;
        output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        if (output != null) {
            LogUtils.logValue("File opened for writing:" + output.toString(), true);
        }
        return output;
    }

    private static void openWithViewer(File realFile, Context context, String mimeType) {
        if (realFile.exists()) {
            try {
                context.startActivity(createViewIntent(context, realFile, mimeType));
            } catch (Exception e) {
                LogUtils.logError("Failed to open file '" + realFile + "'", e);
                Toast.makeText(context, ResourceLookup.getFormattedString(
                        StringRes.NO_APPLICATION_AVAILABLE_TO_VIEW, new Object[]{mimeType}), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, ResourceLookup.getFormattedString(
                    StringRes.FILE_IS_NOT_AVAILABLE, new Object[]{realFile.toString()}), Toast.LENGTH_LONG).show();
        }
    }

    public static void deleteNewsFiles(Context context) {
        deleteFilesMatching(context, new Predicate<String>() {
            @Override
            public boolean accept(String fileName) {
                return fileName.startsWith("atws_news_");
            }
        });
    }

    public static void deleteFilesMatching(Context context, Predicate<String> p) {
        // Starts as an empty array, so a failing fileList leaves nothing to delete.
        String[] files = new String[0];
        try {
            files = context.fileList();
        } catch (Throwable e) {
            LogUtils.logError("Failed to delete temp files !", e);
        }

        if (files != null && files.length != 0) {
            for (String fileName : files) {
                if (p.accept(fileName)) {
                    // A failed delete is logged, and the loop goes on with the remaining files.
                    if (!context.deleteFile(fileName)) {
                        LogUtils.logFailure("Failed to delete file '" + fileName + "'");
                    }
                }
            }
        }
    }

    public static Intent createViewIntent(Context context, File file, String mimeType) {
        int FLAG_GRANT_READ_URI_PERMISSION = Intent.FLAG_GRANT_READ_URI_PERMISSION;

        // The authority must match the app's declared FileProvider. The read-grant flag lets the
        // viewer read the private file through the URI, and setFlags replaces any other flags on
        // the intent.
        Uri uri = FileProvider.getUriForFile(context, "atws.fileprovider", file);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
