package it.vallelor.agenti.backgroundworker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.library.DownloadImageTask;
import it.vallelor.agenti.library.DownloadManager;
import it.vallelor.agenti.library.ImageHelper;

import java.io.File;

/**
 * Shows an article's first image in an ImageView. It uses the cache or the disk when the local
 * file exists; otherwise it queues a download and yields null. IMAGE_TYPE_THUMB reads "images400"
 * and the thumbnail list, IMAGE_TYPE_DEFAULT reads "images".
 */
public class ArticleImageLoadBackgroundWorker extends AsyncTask<Integer, Void, Bitmap> {

    AbstractActivity activity;
    ImageView bmImage;
    Article article;
    int position;
    int type;
    RelativeLayout articleImageProgressContainer;

    public ArticleImageLoadBackgroundWorker(AbstractActivity activity, RelativeLayout articleImageProgressContainer, ImageView bmImage, Article article, int type, int position) {
        this.activity = activity;
        this.bmImage = bmImage;
        this.article = article;
        this.type = type;
        this.position = position;
        this.articleImageProgressContainer = articleImageProgressContainer;
    }

    @Override
    protected Bitmap doInBackground(Integer... integers) {
        try {
            // Goes on only when the list for the given type is non-empty; any other type value
            // yields null.
            if ((type == Article.IMAGE_TYPE_THUMB && article.getImagesThumbFiles().size() > 0) || (type == Article.IMAGE_TYPE_DEFAULT && article.getImagesFiles().size() > 0)) {
                File image = new File(activity.getFilesDir().getAbsolutePath() + File.separator + (type == Article.IMAGE_TYPE_THUMB ? "images400" : "images"));
                if (!image.exists()) {
                    image.mkdirs();
                }
                String url = type == Article.IMAGE_TYPE_THUMB ? article.getImagesThumbFiles().get(0) : article.getImagesFiles().get(0);
                // Existence is checked on the first attachment's file name, while decoding below
                // reads url.
                File imageFile = new File(image, article.getAttachments().get(0).getServerName() + "." + article.getAttachments().get(0).getWebpExtension());

                if (imageFile.exists()) {
                    String urlParts[] = url.split("/");
                    // integers must hold at least width then height.
                    int width = integers[0];
                    int height = integers[1];

                    // First decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(url, options);

                    // Scale the requested size to the image aspect ratio
                    final int originalHeight = options.outHeight;
                    final int originalWidth = options.outWidth;

                    // Zero bounds mean the decoder could not read url; null is returned and
                    // nothing is cached.
                    if (originalWidth > 0 && originalHeight > 0) {
                        // Keeps the aspect ratio by fitting the longer side: a 2000×1000 image
                        // requested at 400×400 gives 400×200.
                        if (originalWidth > originalHeight) {
                            height = (width * originalHeight) / originalWidth;
                        } else {
                            width = (height * originalWidth) / originalHeight;
                        }
                        // The key is the last url segment plus type, so the two variants of one
                        // file get separate cache entries. It is lower-cased and every character
                        // outside [a-z0-9_-] becomes "_", the characters DiskLruCache keys allow;
                        // it is not shortened. DiskLruCache 2.0.2 takes keys of 1-64 characters:
                        // a longer key (a long server name) makes the disk cache throw,
                        // AbstractActivity catches that, and the bitmap is kept in memory only.
                        String key = (urlParts[urlParts.length - 1] + type).toLowerCase().replaceAll("[^a-z0-9_-]", "_");
                        Bitmap bitmap = activity.getBitmapFromCache(key);
                        if (bitmap == null) {
                            bitmap = ImageHelper.decodeSampledBitmapFromFilePath(activity.getResources(), url, width, height);
                        }
                        activity.addBitmapToCache(key, bitmap);
                        return bitmap;
                    }
                } else {
                    // After queuing a download, the null result leaves the progress container
                    // visible.
                    DownloadImageTask downloadImageTask = new DownloadImageTask(article.getAttachments().get(0), activity, type, position, type == Article.IMAGE_TYPE_DEFAULT);
                    DownloadManager.getDownloadManager().runDownloadFile(downloadImageTask);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null result leaves the view and the progress container untouched.
     */
    protected void onPostExecute(Bitmap result) {
        try {
            if (result != null) {
                bmImage.setImageBitmap(result);
                articleImageProgressContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
