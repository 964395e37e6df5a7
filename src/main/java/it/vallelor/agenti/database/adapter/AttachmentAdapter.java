/*
 * Reads and updates the attachments table, giving lists of Attachment objects plus the count and
 * byte sizes of attachments flagged to_download = 1. The downloadable queries share one subquery:
 * attachments inner-joined to article_attachments and articles, filtered on the flag and grouped
 * by attachment id, so an attachment linked to several articles is counted once. Row queries go
 * through fetchByCursor and fetchOneByCursor, which close the cursor. update and updateIds write
 * the flag back, so later downloadable queries see the changed set.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.vallelor.agenti.database.entity.Attachment;
import it.vallelor.agenti.library.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = AttachmentAdapter.class.getSimpleName();

    public static final String DATABASE_TABLE = "attachments";

    public AttachmentAdapter(Context context) {
        super(context);
    }

    /**
     * Exposes the inherited handle so callers can run their own statements against the same
     * database this adapter reads and writes.
     */
    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, Attachment.FIELDS, null, null, null, null, null);
    }

    public List<Attachment> getAll() {
        return this.fetchByCursor(this.getAllCursor());
    }

    public Attachment findById(int id) {

        Cursor cursor = database.query(true, DATABASE_TABLE, Attachment.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Attachment attachment = this.fetchOneByCursor(cursor);
            cursor.close();
            return attachment;
        }
        cursor.close();
        return null;

    }

    /**
     * The inner join keeps only attachments linked to this article through article_attachments;
     * nothing groups the rows, so an attachment linked twice to the same article appears twice.
     */
    public List<Attachment> findByArticleId(int articleId) {

        Cursor cursor = database.rawQuery("SELECT attachments.* FROM attachments INNER JOIN article_attachments ON (attachments.id = article_attachments.attachment) WHERE article = " + articleId, null);
        if (cursor != null) {
            return this.fetchByCursor(cursor);
        }
        return new ArrayList<>();

    }

    /**
     * Requiring a matching articles row excludes links to articles not stored locally, and GROUP
     * BY attachments.id returns each attachment once even when several articles share it.
     */
    public List<Attachment> getAllDownloadable() {

        Cursor cursor = database.rawQuery("SELECT attachments.* FROM attachments INNER JOIN article_attachments ON (attachments.id = article_attachments.attachment) INNER JOIN articles ON (article_attachments.article = articles.id) WHERE attachments.to_download = 1 GROUP BY attachments.id", null);
        if (cursor != null) {
            return this.fetchByCursor(cursor);
        }
        return new ArrayList<>();

    }

    /**
     * Counts the grouped subquery rather than the raw join, so an attachment shared by three
     * articles adds 1, not 3. An aggregate without GROUP BY yields one row, which is why the first
     * moveToNext lands on a row.
     */
    public int getAllDownloadableCount() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS c FROM ("
            +"SELECT attachments.id FROM attachments INNER JOIN article_attachments ON (attachments.id = article_attachments.attachment) INNER JOIN articles ON (article_attachments.article = articles.id) WHERE attachments.to_download = 1 GROUP BY attachments.id"
            +") AS A", null);
        if (cursor != null) {
            cursor.moveToNext();
            int c = cursor.getInt(cursor.getColumnIndex("c"));
            cursor.close();
            return c;
        }
        return 0;
    }

    /**
     * Sums normal_size plus thumb400_size over the distinct downloadable attachments; e.g.
     * attachments of 500+20 and 300+10 give 830. When no rows match, SUM is NULL and getInt reads
     * it as 0. The total is read as an int, so it must fit in that range.
     */
    public int getAllDownloadableWeight() {
        Cursor cursor = database.rawQuery("SELECT SUM(A.normal_size+A.thumb400_size) AS c FROM ("
                +"SELECT attachments.normal_size,attachments.thumb400_size FROM attachments INNER JOIN article_attachments ON (attachments.id = article_attachments.attachment) INNER JOIN articles ON (article_attachments.article = articles.id) WHERE attachments.to_download = 1 GROUP BY attachments.id"
                +") AS A", null);
        if (cursor != null) {
            cursor.moveToNext();
            int c = cursor.getInt(cursor.getColumnIndex("c"));
            cursor.close();
            return c;
        }
        return 0;
    }

    /**
     * Same aggregation over the webp size columns, taken over the same attachment set, so the two
     * weights can be compared directly.
     */
    public int getAllDownloadableWebpWeight() {
        Cursor cursor = database.rawQuery("SELECT SUM(A.normal_size_webp+A.thumb400_size_webp) AS c FROM ("
                +"SELECT attachments.normal_size_webp,attachments.thumb400_size_webp FROM attachments INNER JOIN article_attachments ON (attachments.id = article_attachments.attachment) INNER JOIN articles ON (article_attachments.article = articles.id) WHERE attachments.to_download = 1 GROUP BY attachments.id"
                +") AS A", null);
        if (cursor != null) {
            cursor.moveToNext();
            int c = cursor.getInt(cursor.getColumnIndex("c"));
            cursor.close();
            return c;
        }
        return 0;
    }

    private List<Attachment> fetchByCursor(Cursor cursor) {
        List<Attachment> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(this.fetchOneByCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * to_download is kept as the raw integer, matching the literal 1 the downloadable queries
     * filter on.
     */
    private Attachment fetchOneByCursor(Cursor cursor) {
        Attachment item = new Attachment();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setType(cursor.getInt(cursor.getColumnIndex("type")));
        item.setToDownload(cursor.getInt(cursor.getColumnIndex("to_download")));
        item.setExtension(cursor.getString(cursor.getColumnIndex("extension")));
        item.setServerName(cursor.getString(cursor.getColumnIndex("server_name")));
        return item;
    }


    /**
     * Returns true only when the database is open and at least one row with this id changed; any
     * exception is printed and reported as false.
     */
    public boolean update(long attachmentId, int toDownload) {
        ContentValues values = new ContentValues();
        values.put("to_download", toDownload);

        if(database.isOpen()) {
            try {
                return database.update(DATABASE_TABLE, values, "id=" + attachmentId, null) > 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sets the flag for every listed id in one statement built with StringHelper.implode; e.g. ids
     * [4, 9] with flag 0 give "... set to_download = 0 WHERE id IN (4,9)". rawQuery runs the
     * statement only when the cursor is first moved, so the moveToNext call is what applies the
     * update.
     */
    public void updateIds(List<Integer> attachments, int toDownload) {
        Cursor cursor = database.rawQuery("UPDATE attachments set to_download = "+toDownload+" WHERE id IN ("+ StringHelper.implode(",", attachments)+")", null);
        cursor.moveToNext();
        cursor.close();
    }

}
