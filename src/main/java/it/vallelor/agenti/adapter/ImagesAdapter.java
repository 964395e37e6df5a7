/*
 * Supplies ViewPager pages as ResizableImageView instances, one slot for each entry of the URL
 * array. Each page view is made the first time its position is shown and kept in the images array,
 * so paging back adds the same instance again.
 */
package it.vallelor.agenti.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.vallelor.agenti.component.ResizableImageView;

public class ImagesAdapter extends PagerAdapter {
    Context context;
    private ResizableImageView[] images;
    private String[] imagesUrl;

    public ImagesAdapter(Context context, String[] imagesUrl) {
        this.context = context;
        this.imagesUrl = imagesUrl;
        this.images = new ResizableImageView[imagesUrl.length];
    }

    @Override
    public int getCount() {
        return imagesUrl.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so identity decides the
        // match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (images[position] == null) {
            images[position] = new ResizableImageView(context, null);
        }

        container.addView(images[position], 0);
        return images[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This only detaches the view; its instance stays in the array for reuse.
        container.removeView((ImageView) object);
    }
}
