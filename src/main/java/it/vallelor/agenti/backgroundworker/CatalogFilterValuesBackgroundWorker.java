/*
 * Collects the choices for the catalog filters into one map keyed "page", "letter", "category",
 * "allCategories" and "price". It hands that map to
 * CatalogActivity.onCatalogFilterValuesBackgroundWorkerFinish, or null on any exception. Pages and
 * letters map each value to itself; categories map a key of trimmed name plus "_" plus id to the
 * trimmed name.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;
import android.util.ArrayMap;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.database.adapter.ArticleAdapter;
import it.vallelor.agenti.database.adapter.CategoryAdapter;
import it.vallelor.agenti.database.entity.Category;

import java.util.List;
import java.util.Map;

public class CatalogFilterValuesBackgroundWorker extends AsyncTask<String, Void, Map<String, Map>> {

    CatalogActivity activity;

    public CatalogFilterValuesBackgroundWorker(CatalogActivity activity) {
        this.activity = activity;
    }

    protected void onPostExecute(Map<String, Map> result) {
        try {
            super.onPostExecute(result);
            activity.onCatalogFilterValuesBackgroundWorkerFinish(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Map<String, Map> doInBackground(String... values) {
        try {
            Map<String, Map> result = new ArrayMap<>();

            ArticleAdapter articleAdapter = new ArticleAdapter(activity.getApplicationContext());
            articleAdapter.open();

            List<String> pages = articleAdapter.getPages();
            // Keys equal values, so a repeated page collapses into one entry.
            Map<String, String> pagesMap = new ArrayMap<>();
            for (int i = 0; i < pages.size(); i++) {
                pagesMap.put(pages.get(i), pages.get(i));
            }
            result.put("page", pagesMap);

            List<String> letters = articleAdapter.getLetters();
            Map<String, String> lettersMap = new ArrayMap<>();
            for (int i = 0; i < letters.size(); i++) {
                lettersMap.put(letters.get(i), letters.get(i));
            }
            result.put("letter", lettersMap);

            CategoryAdapter categoryAdapter = new CategoryAdapter(activity.getApplicationContext());
            categoryAdapter.open();

            // Only categories whose parent is 0 go into "category"; "allCategories" below takes
            // every row, with the same key format.
            List<Category> categories = categoryAdapter.getByParent(0);
            Map<String, String> categoriesMap = new ArrayMap<>();
            for (int i = 0; i < categories.size(); i++) {
                // The id in the key keeps same-named categories apart, and
                // ArticlesBackgroundWorker reads it back after the "_", e.g. name " Rings " with
                // id 12 gives key "Rings_12" and label "Rings".
                categoriesMap.put(categories.get(i).getName().trim() + "_" + categories.get(i).getId(), categories.get(i).getName().trim());
            }
            result.put("category", categoriesMap);

            List<Category> allCategories = categoryAdapter.getAll();
            Map<String, String> allCategoriesMap = new ArrayMap<>();
            for (int i = 0; i < allCategories.size(); i++) {
                allCategoriesMap.put(allCategories.get(i).getName().trim() + "_" + allCategories.get(i).getId(), allCategories.get(i).getName().trim());
            }
            result.put("allCategories", allCategoriesMap);

            // No price options are built: ArticlesBackgroundWorker applies no price filter.
            result.put("price", new ArrayMap<String, String>());

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
