/*
 * Full-screen pager over an array of picture URLs passed in the intent extra. Each page is a new
 * image view, added to the pager when the page is instantiated and removed when it is destroyed. A
 * text indicator shows the current position over the total and is updated on each page change.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;

/**
 * 全屏浏览一条动态的图片，左右滑动翻页
 */
public class PictureGalleryActivity extends BaseActivity {
    private static final String PARAM_PICTURE_URLS = "picture_urls";

    private String[] pictureUrls;
    private TextView indicator;

    public static void show(Activity activity, String[] urls) {
        Intent intent = new Intent(activity, PictureGalleryActivity.class);
        intent.putExtra(PARAM_PICTURE_URLS, urls);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_gallery);
        // Every page count and URL comes from this array, so show must be given a non-null one.
        pictureUrls = getIntent().getStringArrayExtra(PARAM_PICTURE_URLS);
        indicator = (TextView) findViewById(R.id.gallery_indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new GalleryAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // The page listener does not report the initial page, so the indicator is set once for
        // page 0.
        showIndicator(0);
    }

    // 例如第1张共3张显示 "1/3"
    private void showIndicator(int position) {
        indicator.setText((position + 1) + "/" + pictureUrls.length);
    }

    class GalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pictureUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as its key, so an identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SimpleDraweeView picture = new SimpleDraweeView(PictureGalleryActivity.this);
            // FIT_CENTER keeps the whole picture visible at its own aspect ratio inside the page.
            picture.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            container.addView(picture, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.loadImageAsync(picture, pictureUrls[position]);
            return picture;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with addView above; without it, pages the pager drops would stay in the
            // container.
            container.removeView((View) object);
        }
    }
}
