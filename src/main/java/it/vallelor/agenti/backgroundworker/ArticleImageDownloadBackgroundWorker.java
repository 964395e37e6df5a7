/*
 * Fetches one attachment's full-size image and its thumbnail into the app's private files
 * directory, under "images" and "images400". Each file is named server name plus "." plus the webp
 * extension. doInBackground handles each size in turn: it creates the folder if needed and skips
 * the request when the target file already exists. Otherwise it asks RequestHandler.getMultimedia
 * for that size with the user's access token, and downloadFile streams the response into a
 * temporary file that is then copied into place. It then writes the attachment row through
 * AttachmentAdapter.update and returns true; any exception yields false.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;
import android.util.Log;

import it.vallelor.agenti.SyncActivity;
import it.vallelor.agenti.database.adapter.AttachmentAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Attachment;
import it.vallelor.agenti.library.FileManager;
import it.vallelor.agenti.library.FileRequestResult;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.SessionManager;

import java.io.File;
import java.io.FileOutputStream;

public class ArticleImageDownloadBackgroundWorker extends AsyncTask<String, Integer, Boolean> {

    SyncActivity activity;
    Attachment attachment;
    /**
     * Diagnostic text built up during doInBackground; when an exception occurs it is sent to
     * RequestHandler.error together with the stack trace.
     */
    String message = "";

    public ArticleImageDownloadBackgroundWorker(SyncActivity activity, Attachment attachment) {
        this.activity = activity;
        this.attachment = attachment;
        this.message = "";
    }

    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(String... values) {
        try {
            this.message += "\nvedo se esiste già la cartella delle immagini " + activity.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "images";
            File image = new File(activity.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "images");
            if (!image.exists()) {
                this.message += "\nnon esiste, quindi la creo";
                image.mkdirs();
            }
            File imageFile = new File(image, attachment.getServerName() + "." + attachment.getWebpExtension());
            // An existing file counts as done, so a rerun only fetches what is still missing; any
            // result code below 400 is taken as a usable response.
            if (!imageFile.exists()) {
                FileRequestResult fileRequestResult = RequestHandler.getMultimedia(SessionManager.getUser(activity).getAccessToken(), attachment.getServerName(), Article.IMAGE_TYPE_DEFAULT);
                if (fileRequestResult.getCode() < 400) {
                    // downloadFile returns null on any failure. The copy is then skipped and no
                    // file is left under the target name, so a later run tries again. The step
                    // value 2 only matters when progress is published, and the false flag turns
                    // that off.
                    File downloadedFile = downloadFile(fileRequestResult, 2, false);
                    if (downloadedFile != null) {
                        imageFile.createNewFile();
                        FileManager.copyFile(downloadedFile, imageFile);
                    }
                }
            }
            File imageThumb = new File(activity.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "images400");
            if (!imageThumb.exists()) {
                this.message += "\nnon esiste, quindi la creo";
                imageThumb.mkdirs();
            }
            File imageThumbFile = new File(imageThumb, attachment.getServerName() + "." + attachment.getWebpExtension());
            if (!imageThumbFile.exists()) {
                FileRequestResult fileRequestResult = RequestHandler.getMultimedia(SessionManager.getUser(activity).getAccessToken(), attachment.getServerName(), Article.IMAGE_TYPE_THUMB);
                if (fileRequestResult.getCode() < 400) {
                    File downloadedFile = downloadFile(fileRequestResult, 2, false);
                    if (downloadedFile != null) {
                        imageThumbFile.createNewFile();
                        FileManager.copyFile(downloadedFile, imageThumbFile);
                    }
                }
            }

            // This runs even when a download was skipped or failed, so the row is updated and true
            // is returned regardless; only an exception reaches the catch below.
            AttachmentAdapter attachmentAdapter = new AttachmentAdapter(activity.getApplicationContext());
            attachmentAdapter.open();
            attachmentAdapter.update(attachment.getId(), 0);
            attachmentAdapter.close();

            return true;
        } catch (Exception e) {
            this.message += "\n\n" + e.getMessage();
            RequestHandler.error(message, e.getStackTrace());
            for (int i = 0; i < e.getStackTrace().length; i++) {
                StackTraceElement exceptionElement = e.getStackTrace()[i];
                this.message += "\n at " + exceptionElement.getClassName() + "." + exceptionElement.getMethodName() + " (" + exceptionElement.getFileName() + ":" + exceptionElement.getLineNumber() + ")";
            }
            e.printStackTrace();
            return false;
        }
    }

    private File downloadFile(FileRequestResult fileRequestResult, int step, boolean external) {
        try {
            // The server file name is split at its last dot to give createTempFile a prefix and a
            // suffix, e.g. "ring.webp" gives "ring" and ".webp". A name without a dot makes the
            // substring call throw, and createTempFile rejects a prefix shorter than three
            // characters; both cases end in the catch with a null return.
            String fileExtension = fileRequestResult.getFileName().substring(fileRequestResult.getFileName().lastIndexOf(".") + 1);
            String filename = fileRequestResult.getFileName().substring(0, fileRequestResult.getFileName().lastIndexOf("."));
            File file = File.createTempFile(filename, "." + fileExtension);

            FileOutputStream myOutput = new FileOutputStream(file);
            try {
                byte data[] = new byte[1024];
                int count;
                int total = 0;
                while ((count = fileRequestResult.getFileStream().read(data)) != -1) {
                    total += 1024;
                    if (external) publishProgress(fileRequestResult.getContentLength(), total, step);
                    myOutput.write(data, 0, count);
                }
            } finally {
                myOutput.close();
                fileRequestResult.getFileStream().close();
            }

            return file;
        } catch (Exception e) {
            Log.e("exc", "Error in ConvertStreamToString");
            return null;
        }
    }

    /**
     * Receives the three values given to publishProgress: content length, running total and step.
     */
    protected void onProgressUpdate(Integer... progress) {
        activity.updateDownloadStatus(progress[0], progress[1], progress[2]);
    }
}
