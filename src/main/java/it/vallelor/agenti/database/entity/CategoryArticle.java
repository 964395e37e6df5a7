/*
 * Row model joining a category id to an article id; FIELDS holds the column names id, category and
 * article, and the class exposes setters only.
 */
package it.vallelor.agenti.database.entity;

public class CategoryArticle {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_ARTICLE = "article";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CATEGORY, FIELD_ARTICLE};

    private int id;
    private int categoryId;
    private int articleId;

    public void setId(int id) {
        this.id = id;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }
}
