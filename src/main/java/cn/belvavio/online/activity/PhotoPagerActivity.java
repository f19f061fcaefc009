/*
 * Full-screen image viewer that pages through a list of image URLs from the "lists" extra,
 * starting at "list_position". onCreate wires the views first. setImages then inflates one
 * DragPhotoView per URL and starts its Glide load. setupViewPager hands those prebuilt views to an
 * adapter, so setImages must run before it. A bottom sheet holding the Save action is toggled by
 * the more button, and Save downloads the current image into the app data directory; currentIndex
 * tracks the page and is written to saved state.
 */
package cn.belvavio.online.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.belvavio.online.BaseActivity;
import cn.belvavio.online.R;
import cn.belvavio.online.util.CommonUtils;
import cn.belvavio.online.util.GlideHelper;
import cn.belvavio.online.util.StorageManager;
import cn.belvavio.online.widget.BottomSheetDispatchViewPager;
import cn.belvavio.online.widget.DragPhotoView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravirio.okhttptask.OkHttpTask;
import com.bravirio.okhttptask.callback.DownloadCallBack;

import java.util.ArrayList;

public class PhotoPagerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * URLs in page order; photoViews is index-aligned with this list.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private BottomSheetDispatchViewPager photoPager;
    private ImageView moreButton;
    private TextView pageCounter;
    /**
     * One view per image, built eagerly; the adapter only attaches and detaches these and never
     * creates views itself.
     */
    private DragPhotoView[] photoViews;
    private int initialIndex = 0;
    private BottomSheetBehavior bottomSheet;
    private TextView saveButton;
    /**
     * Updated on each page selection and read by saveImage and onSaveInstanceState.
     */
    private int currentIndex = 0;

    private void setImages(ArrayList<String> list) {
        imageUrls.clear();
        // Sized from the incoming list, so a new call replaces the previous views along with the
        // old URLs.
        photoViews = new DragPhotoView[list.size()];
        for (int i = 0; i < list.size(); i++) {
            imageUrls.add(list.get(i));
            photoViews[i] = (DragPhotoView) View.inflate(this, R.layout.photopager_item_viewpager, null);
            // Glide loads the URL after it passes through CommonUtils.resolveUrl, while imageUrls
            // keeps the unresolved string that showSaveButtonFor and saveImage inspect.
            GlideHelper.with(this)
                    .load(CommonUtils.resolveUrl(this, imageUrls.get(i)))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(photoViews[i]);
        }
    }

    private void initViews() {
        photoPager = (BottomSheetDispatchViewPager) findViewById(R.id.images);
        moreButton = (ImageView) findViewById(R.id.pager_more);
        pageCounter = (TextView) findViewById(R.id.page_all);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        // Hideable is set before the hidden state so the sheet can start fully off screen.
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        saveButton = (TextView) findViewById(R.id.photopager_save);
        saveButton.setClickable(true);
        saveButton.setOnClickListener(this);
        moreButton.setClickable(true);
        moreButton.setOnClickListener(this);
    }

    private void setupViewPager() {
        System.gc();
        photoPager.setBottomSheet(bottomSheet);
        photoPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view; it stays in photoViews and is added back when the page
                // returns into range.
                container.removeView(photoViews[position]);
            }

            @Override
            public int getCount() {
                return imageUrls.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                container.addView(photoViews[position]);
                // A tap on the photo first dismisses an expanded sheet; only a tap while the sheet
                // is not expanded closes the viewer.
                photoViews[position].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                        } else {
                            closeViewer();
                        }
                    }
                });
                return photoViews[position];
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough.
                return view == object;
            }
        });
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // Shows a 1-based position: selecting index 2 of 5 URLs displays "3/5".
                pageCounter.setText(currentIndex + 1 + "/" + imageUrls.size());
                showSaveButtonFor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        photoPager.setCurrentItem(initialIndex);
        showSaveButtonFor(initialIndex);
        pageCounter.setText(currentIndex + 1 + "/" + imageUrls.size());
    }

    // Only "http" URLs and "file/" keys can be saved, so only they show Save.
    private void showSaveButtonFor(int index) {
        String url = imageUrls.get(index);
        saveButton.setVisibility(url.startsWith("http") || url.startsWith("file/") ? View.VISIBLE : View.GONE);
    }

    private void saveImage() {
        // Hides the sheet, then builds a file name from the raw URL. For a URL ending in
        // "/a/pic.jpg?w=1", the last path segment is "pic.jpg?w=1" and cutting at "?" leaves
        // "pic.jpg". A CommonUtils.randomDigits(5) prefix and a dash are then added, making
        // repeated saves of one image unlikely to share a name.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        String url = imageUrls.get(currentIndex);
        String[] split = url.split("/");
        String fileName = split[split.length - 1];
        String name = CommonUtils.randomDigits(5) + "-" + fileName.split("\\?")[0];
        // The loading indicator shown here is hidden again in the callback's after hook.
        showLoading();
        OkHttpTask.download()
                .url(CommonUtils.resolveUrl(this, url))
                .build()
                .queue(new DownloadCallBack(StorageManager.getInstance().getDataDir().getAbsolutePath(), name) {
                    public void onSaved(String path, Integer taskId) {
                        Toast.makeText(PhotoPagerActivity.this, "已保存至相册", Toast.LENGTH_SHORT).show();
                        // Scans the same directory and name that were passed to DownloadCallBack,
                        // so the saved file is registered with the media store and can appear in
                        // the gallery.
                        MediaScannerConnection.scanFile(PhotoPagerActivity.this, new String[]{StorageManager.getInstance().getDataDir().getAbsolutePath() + "/" + name}, null, null);
                    }

                    @Override
                    public void progress(long pro, long count, Integer taskId) {

                    }

                    @Override
                    public void error(okhttp3.Call call, String message, Integer taskId) {
                        Toast.makeText(PhotoPagerActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void success(Object object, Integer taskId) {
                        // The result is cast to String and passed on as the path, though onSaved
                        // rebuilds the path from the directory and name instead of using it.
                        onSaved((String) object, taskId);
                    }

                    @Override
                    public void after(Integer taskId) {
                        super.after(taskId);
                        PhotoPagerActivity.this.hideLoading();
                    }
                });
    }

    private void closeViewer() {
        finish();
        // Passing 0 for both animations suppresses the exit transition; onBackPressed finishes
        // without this call and keeps the default animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pager_more:
                // Toggles the sheet: any state other than expanded, including hidden or collapsed,
                // expands it.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
            case R.id.photopager_save:
                saveImage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photopager_activity);
        initViews();
        // A restored bundle takes precedence over the launch intent. Both paths need a non-empty
        // list; otherwise only a toast is shown and the pager gets no adapter.
        if (savedInstanceState != null) {
            ArrayList<String> strings = savedInstanceState.getStringArrayList("lists");
            if (strings != null && strings.size() > 0) {
                initialIndex = savedInstanceState.getInt("list_position", 0);
                setImages(strings);
                setupViewPager();
            } else {
                Toast.makeText(this, "图片列表为空", Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = getIntent();
            ArrayList<String> strings = intent.getStringArrayListExtra("lists");
            if (strings != null && strings.size() != 0) {
                initialIndex = intent.getIntExtra("list_position", 0);
                setImages(strings);
                setupViewPager();
            } else {
                Toast.makeText(this, "图片列表为空", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> strings = savedInstanceState.getStringArrayList("lists");
            if (strings != null && strings.size() > 0) {
                imageUrls.clear();
                imageUrls.addAll(strings);
            }
            initialIndex = savedInstanceState.getInt("list_position", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "lists" key that onCreate reads back from the bundle.
        outState.putStringArrayList("lists", imageUrls);
        // Saves currentIndex, so after recreation the pager reopens at the page being viewed.
        outState.putInt("list_position", currentIndex);
        super.onSaveInstanceState(outState);
    }
}
