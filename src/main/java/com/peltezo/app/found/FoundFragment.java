/*
 * Shows the discovery screen: three hot-tag thumbnails, a keyword search box, a "more tags"
 * button, six category tabs and a grid of items for the selected category. onCreateView builds the
 * views, starts GetTagsTask to fill the tag thumbnails, and wires every tab to one
 * OnTabClickedListener. Selecting a tab restyles all six tabs and fills the shared GridView with a
 * per-category adapter, which is cached after its first fetch. Each tag, search term and grid item
 * opens WaterFallActivity with the chosen name as an extra, "ParamFindTag" for tags and searches
 * and "ParamFindCategory" for grid items.
 */
package com.peltezo.app.found;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link FoundFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FoundFragment extends Fragment  {
    /**
     * Returns a new fragment with no arguments; all setup happens in onCreateView.
     */
    public static Fragment newInstance() {
        Fragment fragment = new FoundFragment();
        return fragment;
    }

    /**
     * Hot-tag thumbnails found in onCreateView and filled by GetTagsTask.onPostExecute, which also
     * gives each a click handler.
     */
    private ImageView mTag1Img;
    private ImageView mTag2Img;
    private ImageView mTag3Img;

    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Built at the start of onCreateView and read by FoundCategoryGridAdapter.getView, so it must
     * exist before any tab is selected.
     */
    private DisplayImageOptions mImageLoaderOptions;

    /**
     * Single click listener for all six tab layouts: it keeps which tab is current, restyles the
     * tabs on a change and loads the matching category into mCategoryGrid.
     */
    class OnTabClickedListener implements View.OnClickListener {
        /**
         * Null until the first tab is activated; onClick compares its view id with the clicked
         * view's id.
         */
        ViewGroup mCurTab;
        ViewGroup mMakeupLayout;
        ViewGroup mDressLayout;
        ViewGroup mMoreLayout;
        ViewGroup mShoesLayout;
        ViewGroup mBagsLayout;
        ViewGroup mNecklaceLayout;
        /**
         * Adapters keyed by category string, so a category already loaded is shown again without
         * another network call for the fragment's lifetime.
         */
        private HashMap<String, FoundCategoryGridAdapter> mCatagorySourceCache = new HashMap<String, FoundCategoryGridAdapter>();

        public OnTabClickedListener(ViewGroup makeupLayout, ViewGroup dressLayout, ViewGroup moreLayout,
                                    ViewGroup shoesLayout, ViewGroup bagsLayout, ViewGroup necklaceLayout) {
            mMakeupLayout = makeupLayout;
            mDressLayout = dressLayout;
            mMoreLayout = moreLayout;
            mShoesLayout = shoesLayout;
            mBagsLayout = bagsLayout;
            mNecklaceLayout = necklaceLayout;
        }

        /**
         * Has no body; onClick calls it with false in every branch, so it has no effect.
         */
        private void setSuggestTab(boolean isActive) {
        }

        /**
         * Each tab setter follows this pattern: with true it records the tab as current, applies
         * the active background, red text and active icon, then loads its category; with false it
         * only applies the inactive look and leaves mCurTab alone.
         */
        private void setMoreTab(boolean isActive) {
            if (isActive) {
                mCurTab = mMoreLayout;
            }
            mMoreLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
            ((TextView) mMoreLayout.findViewById(R.id.found_more_text))
                    .setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
            ((ImageView) mMoreLayout.findViewById(R.id.found_more_img))
                    .setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_more_active : R.drawable.icon_search_more));

            if (isActive) {
                inputCategoryGrid("其它");
            }
        }

        private void setDressTab(boolean isActive) {
            if (isActive) {
                mCurTab = mDressLayout;
            }
            mDressLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
            ((TextView) mDressLayout.findViewById(R.id.found_dress_text))
                    .setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
            ((ImageView) mDressLayout.findViewById(R.id.found_dress_img))
                    .setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_dress_active : R.drawable.icon_search_dress));
            if (isActive) {
                inputCategoryGrid("女装");
            }
        }

        private void setMakeupTab(boolean isActive) {
            if (isActive) {
                mCurTab = mMakeupLayout;
            }
            mMakeupLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
            ((TextView) mMakeupLayout.findViewById(R.id.found_makeup_text))
                    .setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
            ((ImageView) mMakeupLayout.findViewById(R.id.found_makeup_img))
                    .setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_makeup_active : R.drawable.icon_search_makeup));
            if (isActive) {
                inputCategoryGrid("化妆");
            }
        }

        private void setShoesTab(boolean isActive) {
            if (isActive) {
                mCurTab = mShoesLayout;
            }
            mShoesLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
            ((TextView) mShoesLayout.findViewById(R.id.found_shoes_text))
                    .setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
            ((ImageView) mShoesLayout.findViewById(R.id.found_shoes_img))
                    .setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_shoes_active : R.drawable.icon_search_shoes));
            if (isActive) {
                inputCategoryGrid("鞋");
            }
        }

        private void setBagsTab(boolean isActive) {
            if (isActive) {
                mCurTab = mBagsLayout;
            }
            mBagsLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
            ((TextView) mBagsLayout.findViewById(R.id.found_bags_text))
                    .setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
            ((ImageView) mBagsLayout.findViewById(R.id.found_bags_img))
                    .setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_active : R.drawable.icon_search_bag));
            if (isActive) {
                inputCategoryGrid("箱包");
            }
        }

        private void setNecklaceTab(boolean isActive) {
            if (isActive) {
                mCurTab = mNecklaceLayout;
            }
            mNecklaceLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
            ((TextView) mNecklaceLayout.findViewById(R.id.found_necklace_text))
                    .setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
            ((ImageView) mNecklaceLayout.findViewById(R.id.found_necklace_img))
                    .setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_necklace_active : R.drawable.icon_search_necklace));

            if (isActive) {
                inputCategoryGrid("配饰");
            }
        }

        /**
         * Shows the adapter for categoryStr in the grid, fetching and caching it on the first
         * request.
         */
        private void inputCategoryGrid(String categoryStr) {
            try {
                FoundCategoryGridAdapter adapter;
                if (!mCatagorySourceCache.containsKey(categoryStr)) {
                    // Fetched on the calling thread, which here is the click handler.
                    ArrayList<Pair<String, String>> itemSource = HttpRun.getCategory(categoryStr);
                    // Returning before the put means nothing is cached, so the next selection of
                    // this category tries the fetch again; the grid keeps whatever adapter it had.
                    if (null==itemSource) {
                        return;
                    }
                    adapter = new FoundCategoryGridAdapter(getActivity(), itemSource);
                    mCatagorySourceCache.put(categoryStr, adapter);
                } else {
                    adapter = mCatagorySourceCache.get(categoryStr);
                }
                if (null!=adapter) {
                    mCategoryGrid.setAdapter(adapter);
                    // Reinstalled on each call; it reads the item through parent, so it fits
                    // whichever cached adapter is current.
                    mCategoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long l) {
                            // The first value of each pair is the category item name; it goes to
                            // WaterFallActivity as "ParamFindCategory".
                            Pair<String, String> item = (Pair<String, String>) parent.getItemAtPosition(position);
                            final String name= item.first;
                            Intent intent=new Intent();
                            intent.putExtra("ParamFindCategory", name);
                            intent.setClass(getActivity(), WaterFallActivity.class);
                            getActivity().startActivity(intent);
                        }
                    });
                }
            } catch(HttpRun.NetConnectError e) {
                // A connection failure only shows a short toast; nothing is cached, so a later
                // selection retries.
                Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onClick(View view) {
            int activeID = view.getId();
            // A click on the tab that is already current does nothing. The setters record mCurTab
            // before fetching, so a tab whose fetch failed is not retried by clicking it again
            // until another tab has been chosen.
            if (null == mCurTab || activeID != mCurTab.getId()) {
                // The clicked tab is activated first and the rest are then set inactive; since
                // setting a tab inactive never touches mCurTab, the result does not depend on that
                // order. For example, clicking shoes while dress is current loads the shoes
                // category once and greys out dress.
                if (activeID == mMoreLayout.getId()) {
                    setMoreTab(true);
                    setSuggestTab(false);
                    setDressTab(false);
                    setMakeupTab(false);
                    setShoesTab(false);
                    setBagsTab(false);
                    setNecklaceTab(false);
                } else if (activeID == mDressLayout.getId()) {
                    setDressTab(true);
                    setMoreTab(false);
                    setSuggestTab(false);
                    setMakeupTab(false);
                    setShoesTab(false);
                    setBagsTab(false);
                    setNecklaceTab(false);
                } else if (activeID == mMakeupLayout.getId()) {
                    setMakeupTab(true);
                    setMoreTab(false);
                    setSuggestTab(false);
                    setDressTab(false);
                    setShoesTab(false);
                    setBagsTab(false);
                    setNecklaceTab(false);
                } else if (activeID == mShoesLayout.getId()) {
                    setShoesTab(true);
                    setMoreTab(false);
                    setSuggestTab(false);
                    setDressTab(false);
                    setMakeupTab(false);
                    setBagsTab(false);
                    setNecklaceTab(false);
                } else if (activeID == mBagsLayout.getId()) {
                    setBagsTab(true);
                    setMoreTab(false);
                    setSuggestTab(false);
                    setDressTab(false);
                    setMakeupTab(false);
                    setShoesTab(false);
                    setNecklaceTab(false);
                } else if (activeID == mNecklaceLayout.getId()) {
                    setNecklaceTab(true);
                    setMoreTab(false);
                    setSuggestTab(false);
                    setDressTab(false);
                    setMakeupTab(false);
                    setShoesTab(false);
                    setBagsTab(false);
                }
            }
        }

        /**
         * Grid adapter over (name, image URL) pairs from HttpRun.getCategory; the list is held,
         * not copied.
         */
        public class FoundCategoryGridAdapter extends BaseAdapter {
            private Context context = null;
            private LayoutInflater inflater = null;
            private ArrayList<Pair<String, String>> mItemSource;

            public FoundCategoryGridAdapter(Context context, ArrayList<Pair<String, String>> itemSource) {
                this.context = context;
                this.mItemSource = itemSource;
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                return mItemSource.size();
            }

            @Override
            public Object getItem(int position) {
                return mItemSource.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions serve as ids; the list is not changed after construction.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView already carries its Holder in its tag, so the lookups by
                // id only happen when a cell is first inflated.
                View view = convertView;
                Holder holder = null;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.gridview_item_found_category, null);
                    holder = new Holder();
                    holder.tv = (TextView) view.findViewById(R.id.text_category_text);
                    holder.img = (ImageView) view.findViewById(R.id.img_category_img);
                    view.setTag(holder);
                } else {
                    holder = (Holder) view.getTag();
                }
                Pair<String, String> itemData = mItemSource.get(position);
                holder.tv.setText(itemData.first);
                // The second value of the pair is loaded as the image URI with the fragment's
                // shared display options.
                mImageLoader.displayImage(itemData.second, holder.img, mImageLoaderOptions);

                return view;
            }


            /**
             * getView reads and writes the fields directly.
             */
            private class Holder {
                TextView tv = null;
                ImageView img = null;

                public TextView getTv() {
                    return tv;
                }

                public void setTv(TextView tv) {
                    this.tv = tv;
                }

                public ImageView getImg() {
                    return img;
                }

                public void setImg(ImageView img) {
                    this.img = img;
                }
            }
        }
    }

    /**
     * Assigned near the end of onCreateView and must be set before the first tab is activated
     * there, because inputCategoryGrid uses it.
     */
    private GridView mCategoryGrid;

    public FoundFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // the cost of alpha; images are cached in memory and on disk.
        mImageLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        View v = inflater.inflate(R.layout.fragment_found, container, false);
        mTag1Img = (ImageView) v.findViewById(R.id.test_tag1_btn);
        mTag2Img = (ImageView) v.findViewById(R.id.test_tag2_btn);
        mTag3Img = (ImageView) v.findViewById(R.id.test_tag3_btn);

        // onPostExecute runs on the main thread after onCreateView returns, so the three tag
        // fields found above are already set when it uses them.
        new GetTagsTask().execute();

        ViewGroup dressLayout = (ViewGroup) v.findViewById(R.id.found_dress_layout);
        ViewGroup shoesLayout = (ViewGroup) v.findViewById(R.id.found_shoes_layout);
        ViewGroup bagsLayout = (ViewGroup) v.findViewById(R.id.found_bags_layout);
        ViewGroup necklaceLayout = (ViewGroup) v.findViewById(R.id.found_necklace_layout);
        ViewGroup makeupLayout = (ViewGroup) v.findViewById(R.id.found_makeup_layout);
        ViewGroup moreLayout = (ViewGroup) v.findViewById(R.id.found_more_layout);

        // One shared instance, so mCurTab and the adapter cache cover all six tabs.
        OnTabClickedListener l = new OnTabClickedListener(makeupLayout, dressLayout, moreLayout,
                shoesLayout, bagsLayout, necklaceLayout);

        dressLayout.setOnClickListener(l);
        shoesLayout.setOnClickListener(l);
        bagsLayout.setOnClickListener(l);
        necklaceLayout.setOnClickListener(l);
        makeupLayout.setOnClickListener(l);
        moreLayout.setOnClickListener(l);

        // The fourth tag button opens the full tag list in MoreTagsActivity.
        v.findViewById(R.id.test_tag4_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(getActivity(), MoreTagsActivity.class);
                getActivity().startActivity(intent);
            }
        });


        final EditText searchText = (EditText) v.findViewById(R.id.found_search_text);
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the key-down of Enter is acted on, so one press does not start the activity
                // twice.
                if(KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String search=searchText.getText().toString();
                    // Blank text returns false, leaving the Enter key to normal handling;
                    // non-blank text opens WaterFallActivity and consumes the key.
                    if (null!=search &&!search.equals("")) {
                        Intent intent=new Intent();
                        intent.putExtra("ParamFindTag", search);
                        intent.setClass(getActivity(), WaterFallActivity.class);
                        getActivity().startActivity(intent);
                        result = true;
                    }
                }
                return result;
            }
        });

        mCategoryGrid = (GridView) v.findViewById(R.id.found_gridview);
        // Activates the dress tab at startup, so its category is fetched while the view is still
        // being created.
        l.onClick(dressLayout);
        return v;
    }

    /**
     * Fetches the hot-tag list in the background and shows the first three tags as clickable
     * thumbnails.
     */
    public class GetTagsTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... objects) {
            // The returned pair holds an HTTP status code and a response body; onPostExecute uses
            // both.
            return HttpWork.get(UrlUtils.getHotTags(), null);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            // Anything but a 200 status leaves the three thumbnails untouched.
            if(result==null||result.first!=200)
                return;
            try {
                // Expects a JSON array of at least three objects with "name" and "thumbnail". With
                // only two, tags 1 and 2 are shown, then getJSONObject(2) throws and tag 3 stays
                // unset; the exception is only printed.
                JSONArray jArray=new JSONArray(result.second);
                JSONObject tag1Obj=jArray.getJSONObject(0);
                final String name=tag1Obj.getString("name");
                mTag1Img.setVisibility(View.VISIBLE);
                // Loaded with the image loader's default options rather than mImageLoaderOptions.
                ImageLoader.getInstance().displayImage(tag1Obj.getString("thumbnail"), mTag1Img);
                // The tag name is captured in a final local, so the click opens WaterFallActivity
                // with that tag as "ParamFindTag".
                mTag1Img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent();
                        intent.putExtra("ParamFindTag", name);
                        intent.setClass(getActivity(), WaterFallActivity.class);
                        getActivity().startActivity(intent);
                    }
                });

                JSONObject tag2Obj=jArray.getJSONObject(1);
                final String name2=tag2Obj.getString("name");
                mTag2Img.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(tag2Obj.getString("thumbnail"), mTag2Img);

                mTag2Img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent();
                        intent.putExtra("ParamFindTag", name2);
                        intent.setClass(getActivity(), WaterFallActivity.class);
                        getActivity().startActivity(intent);
                    }
                });

                JSONObject tag3Obj=jArray.getJSONObject(2);
                final String name3=tag3Obj.getString("name");
                mTag3Img.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(tag3Obj.getString("thumbnail"), mTag3Img);

                mTag3Img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent();
                        intent.putExtra("ParamFindTag", name3);
                        intent.setClass(getActivity(), WaterFallActivity.class);
                        getActivity().startActivity(intent);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
