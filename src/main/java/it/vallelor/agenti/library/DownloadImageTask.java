package it.vallelor.agenti.library;

import android.content.Context;
import android.content.Intent;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Attachment;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads one attachment image into files/images (type 0), files/images400 (type 1) or both
 * (type null, the sync), named serverName.extension.webp. A file already there is not fetched
 * again. At the end it broadcasts AbstractActivity.INTENT_FILTER_DOWNLOAD_COMPLETE with
 * "position" and, only when every requested file is in place, "attachmentId"; receivers skip
 * broadcasts without an id, so a failed image is not requested again in a loop. Marking the
 * attachment as downloaded is left to the receiver (SyncActivity batches it).
 */
public class DownloadImageTask implements Runnable {

    private Attachment attachment;
    private Context context;
    private Integer type;
    private int position;
    private boolean priority;

    /**
     * position is the list row to refresh, or -1 for the detail popup or the sync. A priority task
     * (the full image the user is waiting for) skips the queue of the others.
     */
    public DownloadImageTask(Attachment attachment, AbstractActivity activity, Integer type, int position, boolean priority) {
        this.attachment = attachment;
        this.context = activity.getApplicationContext();
        this.type = type;
        this.position = position;
        this.priority = priority;
    }

    public boolean isPriority() {
        return priority;
    }

    @Override
    public void run() {
        boolean done = true;
        try {
            if (type == null || type == Article.IMAGE_TYPE_DEFAULT) done = download("images", Article.IMAGE_TYPE_DEFAULT);
            if (type == null || type == Article.IMAGE_TYPE_THUMB) done = download("images400", Article.IMAGE_TYPE_THUMB) && done;
        } catch (Exception e) {
            e.printStackTrace();
            done = false;
        }

        Intent intent = new Intent(AbstractActivity.INTENT_FILTER_DOWNLOAD_COMPLETE);
        intent.setPackage(context.getPackageName());
        if (done) {
            intent.putExtra("attachmentId", attachment.getId());
        }
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
    }

    /**
     * variant is the getMultimedia type: 0 full image, 1 the 400px one. The body goes to a temp
     * file in the same folder first, so a broken download leaves no partial image.
     */
    private boolean download(String folderName, int variant) throws Exception {
        File folder = new File(context.getFilesDir(), folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File imageFile = new File(folder, attachment.getServerName() + "." + attachment.getWebpExtension());
        if (imageFile.exists()) {
            return true;
        }

        FileRequestResult result = RequestHandler.getMultimedia(SessionManager.getUser(context).getAccessToken(), attachment.getServerName(), variant);
        if (result == null || result.getFileStream() == null) {
            return false;
        }
        InputStream in = result.getFileStream();
        try {
            if (result.getCode() >= 400) {
                return false;
            }
            File tmpFile = File.createTempFile("download", ".tmp", folder);
            try {
                FileManager.copy(in, tmpFile);
                return tmpFile.renameTo(imageFile) || imageFile.exists();
            } finally {
                // Once renamed there is no temp file left to delete.
                tmpFile.delete();
            }
        } finally {
            in.close();
        }
    }
}
