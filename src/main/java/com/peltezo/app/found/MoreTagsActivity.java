/*
 * Lists recommended tags as images and opens WaterFallActivity with a tag's name as "ParamFindTag"
 * when its row is tapped. onCreate attaches an adapter over the initially empty mDataSource and
 * starts GetTagsTask; the task fills that same list on the main thread and notifies the adapter.
 * The back button finishes the activity.
 */
package com.peltezo.app.found;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * MoreTags Activity
 */

public class MoreTagsActivity extends Activity {

    /**
     * Shared between GetTagsTask, which appends to it, and GetTagsAdapter, which reads it
     * directly; it is only changed in onPostExecute, on the main thread.
     */
    private List<ObjHolder> mDataSource=new ArrayList<ObjHolder>();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mImageLoaderOptions;
    private GetTagsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_tags);
        // The loading placeholder is shown while loading, for an empty URI and on failure, so a
        // row never appears without an image.
        mImageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_item_loading)
                .showImageForEmptyUri(R.drawable.img_item_loading)
                .showImageOnFail(R.drawable.img_item_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ListView tagListView = (ListView) findViewById(R.id.input_addr_list);
        mAdapter = new GetTagsAdapter(this);
        tagListView.setAdapter(mAdapter);
        // The adapter is already attached when the task starts, so the notify in onPostExecute
        // makes the list redraw with the new rows.
        new GetTagsTask().execute();
        findViewById(R.id.more_tags_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public class GetTagsTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... objects) {
            return HttpWork.get(UrlUtils.getRecommendTags(), null);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            // A null result or a non-200 status leaves the list empty without notifying the
            // adapter.
            if(result==null||result.first!=200)
                return;
            // Each array element needs img and name. A missing field throws and ends the loop;
            // elements added before it remain in mDataSource, and the list is told of them.
            try {
                JSONArray jArray=new JSONArray(result.second);
                int length=jArray.length();
                for(int i=0;i<length;++i) {
                    JSONObject jObj=jArray.getJSONObject(i);
                    ObjHolder holder=new ObjHolder();
                    holder.img=jObj.getString("img");
                    holder.name=jObj.getString("name");
                    mDataSource.add(holder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a parse error, so any rows added before the failure are shown.
            mAdapter.notifyDataSetChanged();
        }
    }

    public class GetTagsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public GetTagsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mDataSource.size();
        }

        @Override
        public Object getItem(int i) {
            return mDataSource.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.listview_item_tag, null);
                // The inflated root itself is cast to ImageView, so the listview_item_tag layout
                // must have an ImageView as its root.
                holder.mTag = (ImageView) view;

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ObjHolder tag = mDataSource.get(position);
            mImageLoader.displayImage(tag.img, holder.mTag, mImageLoaderOptions);
            // Replaced on every bind so that a recycled row opens the tag it now shows, not the
            // one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent();
                    intent.putExtra("ParamFindTag", tag.name);
                    intent.setClass(MoreTagsActivity.this, WaterFallActivity.class);
                    MoreTagsActivity.this.startActivity(intent);
                }
            });
            return view;
        }
    }

    class ViewHolder {
        ImageView mTag;
    }
    /**
     * One recommended tag: "img" is the image URI, "name" is the tag passed to WaterFallActivity.
     */
    class ObjHolder {
        public String img;
        public String name;
    }
}
