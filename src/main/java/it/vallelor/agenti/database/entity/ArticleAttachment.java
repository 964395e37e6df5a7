/*
 * Row model joining an attachment id to an article id; FIELDS lists its column names id,
 * attachment and article, and the class offers setters only.
 */
package it.vallelor.agenti.database.entity;

public class ArticleAttachment {
    public static final String FIELD_ID = "id";
    public static final String FIELD_ATTACHMENT = "attachment";
    public static final String FIELD_ARTICLE = "article";

    public static final String[] FIELDS = {FIELD_ID, FIELD_ATTACHMENT, FIELD_ARTICLE};

    private int id;
    private int attachmentId;
    private int articleId;

    public void setId(int id) {
        this.id = id;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }
}
