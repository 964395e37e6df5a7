/*
 * Reads the article_attachments table of the remote database into ArticleAttachment objects, where
 * each row links one article id to one attachment id. Every query maps its rows through
 * fetchOneByCursor, and fetchByCursor closes the cursor after reading it.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.ArticleAttachment;

import java.util.ArrayList;
import java.util.List;

public class ArticleAttachmentAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "article_attachments";
    private static final String LOG_TAG = "ArticleAttachmentAdapter";

    public ArticleAttachmentAdapter(Context context) {
        super(context);
    }

    /**
     * The caller owns this cursor and must close it, unless it passes the cursor to fetchByCursor.
     */
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, ArticleAttachment.FIELDS, null, null, null, null, null);
    }

    public List<ArticleAttachment> getAll() {
        return fetchByCursor(getAllCursor());
    }

    public ArticleAttachment findById(int id) {
        // Returns the first matching row, or null when there is none. The cursor is closed on both
        // paths.
        Cursor cursor = database.query(true, DATABASE_TABLE, ArticleAttachment.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            ArticleAttachment data = fetchOneByCursor(cursor);
            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    public List<ArticleAttachment> findByArticleId(int id) {
        // Returns all links of one article, or an empty list when the article has none.
        return fetchByCursor(database.query(true, DATABASE_TABLE, ArticleAttachment.FIELDS, "article = " + id, null, null, null, null, null));
    }

    /**
     * Reads the cursor to the end and closes it, so the caller must not use it again.
     */
    private List<ArticleAttachment> fetchByCursor(Cursor cursor) {
        List<ArticleAttachment> articleAttachments = new ArrayList<ArticleAttachment>();
        while (cursor.moveToNext()) {
            articleAttachments.add(fetchOneByCursor(cursor));
        }

        cursor.close();

        return articleAttachments;
    }

    private ArticleAttachment fetchOneByCursor(Cursor cursor) {
        ArticleAttachment articleAttachment = new ArticleAttachment();
        // Only the three id columns are mapped, so the attachment itself is reachable only through
        // its id.
        articleAttachment.setId(cursor.getInt(cursor.getColumnIndex("id")));
        articleAttachment.setAttachmentId(cursor.getInt(cursor.getColumnIndex("attachment")));
        articleAttachment.setArticleId(cursor.getInt(cursor.getColumnIndex("article")));

        return articleAttachment;
    }

}
