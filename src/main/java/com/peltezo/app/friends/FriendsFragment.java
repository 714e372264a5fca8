/*
 * Shows the signed-in user's two social lists, the accounts they follow and their fans, under two
 * tabs. Each list is loaded from the server by a background task and drawn by its own adapter from
 * lists of row maps. Each row map has the keys "title", "is_twoway", "thumbnail" and "visiable",
 * and search results also carry "relation". The follow tab keeps three lists: mFollowData is what
 * its adapter shows, mFullFollowData is the complete follow list, and mFollowFindData is a backup
 * swapped in and out around a search. Follow and unfollow buttons in either tab send a request,
 * then on success patch these lists in place and show a dialog, so the lists change without a
 * reload.
 */
package com.peltezo.app.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.custom_ui.waterfall.XListView;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.MyHomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the refresh listener for both XListViews.
 */
public class FriendsFragment extends Fragment implements XListView.IXListViewListener {

    //显示数据的ListView
    private XListView mFansAdapterView;
    /**
     * Follow list; unlike the fans list it has the search header row above its items.
     */
    private XListView mFollowAdapterView;

    private TextView mFollowBtnText;
    private TextView mFansBtnText;

    private ImageView mFollowBtnUnderLine;
    private ImageView mFansBtnUnderLine;

    private EditText mFollowSearchText;

    /**
     * Starts true, so the follow tab counts as selected until the fans tab is clicked.
     */
    private boolean mIsSelectFollow = true;

    private FollowAdapter mFollowAdapter;
    private FansAdapter mFansAdapter;

    /**
     * Built in onCreateView and shared by both adapters for every avatar they draw.
     */
    private DisplayImageOptions mHeaderImageLoaderOptions;

    /**
     * Complete follow list as last loaded, plus the follows and unfollows made since. The
     * TextWatcher rebuilds the shown list from it when the search box empties.
     */
    private List<HashMap<String, Object>> mFullFollowData = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows the follow adapter shows: the follow list, or search results while a search is active.
     * The field is reassigned, not only changed in place, and FollowAdapter reads it through the
     * field on each call, so it always sees the current list.
     */
    private List<HashMap<String, Object>> mFollowData = new ArrayList<HashMap<String, Object>>();
    /**
     * While a search is active, holds copies of the rows shown before it. Clearing the search box
     * empties it.
     */
    private List<HashMap<String, Object>> mFollowFindData = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows the fans adapter shows, replaced as a whole by each fans load.
     */
    private List<HashMap<String, Object>> mFansData = new ArrayList<HashMap<String, Object>>();

    /**
     * Guards the follow rebuilds in GetFollowTask and the TextWatcher. Both run on the main
     * thread. setText inside the task's synchronized block fires the watcher, which enters this
     * lock again; Java monitors are reentrant, so that nested entry does not block.
     */
    private final Object mFollowLock = new Object();
    /**
     * Guards the fans rebuild in GetFansTask.
     */
    private final Object mFanLock = new Object();

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * These first instances are never executed. They only give AddItemToContainer a status other
     * than RUNNING to test on the first load.
     */
    private GetFollowTask mReflashFollowTask = new GetFollowTask();
    private GetFansTask mReflashFansTask = new GetFansTask();

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FriendsFragment.
     */
    public static Fragment newInstance() {
        Fragment fragment = new FriendsFragment();
        return fragment;
    }

    /**
     * Builds both lists and their adapters, wires the search header and the two tab buttons, then
     * starts the first load of both lists. The image options and adapters are set up before
     * setAdapter, so they exist before any row is drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each avatar shows the default image while loading, for an empty URI and after a failure.
        // Images are cached in memory and on disk, and RGB_565 uses two bytes per pixel instead of
        // four.
        mHeaderImageLoaderOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_avatar_default)
                .showImageForEmptyUri(R.drawable.img_avatar_default).showImageOnFail(R.drawable.img_avatar_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // attachToRoot is false because the fragment's host attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_friends, container, false);

        mFollowAdapter = new FollowAdapter(getActivity());
        mFansAdapter = new FansAdapter(getActivity());

        mFollowAdapterView = ((XListView) v.findViewById(R.id.firends_follow_list));
        // Inflated against the list for its layout params but not attached; addHeaderView puts it
        // above the items, so it scrolls with them.
        View followHeader = inflater.inflate(R.layout.list_header_friends_search, mFollowAdapterView, false);
        mFollowAdapterView.addHeaderView(followHeader);
        mFollowSearchText = (EditText)followHeader.findViewById(R.id.found_search_text);
        followHeader.findViewById(R.id.find_friend_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty box shows a prompt toast and sends no request.
                String findID = mFollowSearchText.getText().toString();
                if (findID != null && !findID.equals("")) {
                    Pair<Integer, String> findResult = HttpRun.findFriendByName(
                            Preferences.getInstance().getUserID(), findID);
                    // first is the HTTP status. Any status other than 200 shows the network error
                    // toast and leaves the shown list as it is.
                    if (findResult.first != 200) {
                        Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(findResult.second);
                            // Each hit becomes a row. is_twoway is true only for relation 3, and
                            // relation is kept so the adapter can pick the button by it. A
                            // JSONException stops parsing, and the rows parsed before it are still
                            // swapped in below.
                            mFollowFindData = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("title", jobj.getString("ID"));
                                map1.put("is_twoway", jobj.getInt("relation") == 3);
                                map1.put("thumbnail", jobj.getString("thumbnail"));
                                map1.put("visiable", true);
                                map1.put("relation", jobj.getInt("relation"));
                                mFollowFindData.add(map1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 搜索结果替换显示列表，原列表备份到mFollowFindData
                        List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
                        // The copies keep only the four base keys, so relation values on the
                        // current rows are not carried into the backup. Example: with 5 follow
                        // rows shown and 2 hits, the list then shows the 2 hits and the backup
                        // holds 5 copies.
                        for (int i = 0; i < mFollowData.size(); i++) {
                            HashMap<String, Object> map = mFollowData.get(i);
                            HashMap<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("title", map.get("title"));
                            map1.put("is_twoway", map.get("is_twoway"));
                            map1.put("thumbnail", map.get("thumbnail"));
                            map1.put("visiable", map.get("visiable"));
                            temp.add(map1);
                        }
                        mFollowData = mFollowFindData;
                        mFollowFindData = temp;
                        // The adapter reads the swapped mFollowData through the field, so this
                        // redraw shows the hits.
                        mFollowAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getActivity(), "请输入闺蜜用户名", Toast.LENGTH_SHORT).show();
                }

            }
        });

        mFollowSearchText = (EditText) followHeader.findViewById(R.id.found_search_text);
        mFollowSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                synchronized (mFollowLock) {
                    String str = editable.toString();
                    // 搜索框清空时恢复完整的关注列表 mFullFollowData, which every follow change also
                    // reaches, whatever searches ran before.
                    if (str == null || str.equals("")) {
                        // The fresh maps copy only the four base keys, so restored rows carry no
                        // relation. The adapter then draws them from is_twoway, and their button
                        // takes the unfollow-and-remove branch.
                        List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
                        for (int i = 0; i < mFullFollowData.size(); i++) {
                            HashMap<String, Object> map = mFullFollowData.get(i);
                            HashMap<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("title", map.get("title"));
                            map1.put("is_twoway", map.get("is_twoway"));
                            map1.put("thumbnail", map.get("thumbnail"));
                            map1.put("visiable", map.get("visiable"));
                            temp.add(map1);
                        }
                        mFollowData = temp;
                        // With the search gone, the backup is no longer needed.
                        mFollowFindData.clear();
                        mFollowAdapter.notifyDataSetChanged();
                    }
                }
            }
        });


        // A pull on either list calls onRefresh, which reloads only the selected tab. Loading more
        // is turned off for both lists.
        mFollowAdapterView.setXListViewListener(this);
        mFollowAdapterView.setPullLoadEnable(false);

        mFollowAdapterView.setAdapter(mFollowAdapter);


        // The fans list has no header, so it has no search.
        mFansAdapterView = ((XListView) v.findViewById(R.id.firends_fans_list));


        // Set a listener to be invoked when the list
        // should be refreshed.
        mFansAdapterView.setXListViewListener(this);
        mFansAdapterView.setPullLoadEnable(false);

        mFansAdapterView.setAdapter(mFansAdapter);


        // Starts the follow and fans loads together; each writes only its own lists when it
        // returns.
        AddItemToContainer(1);
        AddItemToContainer(2);


        mFollowBtnText = (TextView) v.findViewById(R.id.firends_header_follow_text);
        mFansBtnText = (TextView) v.findViewById(R.id.firends_header_fans_text);

        mFollowBtnUnderLine = (ImageView) v.findViewById(R.id.firends_header_follow_underline);
        mFansBtnUnderLine = (ImageView) v.findViewById(R.id.firends_header_fans_underline);

        v.findViewById(R.id.firends_header_follow_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the tab that is already selected does nothing.
                if (!mIsSelectFollow) {
                    mIsSelectFollow = true;
                    mFollowBtnText.setTextColor(getResources().getColor(R.color.white));
                    mFansBtnText.setTextColor(getResources().getColor(R.color.firends_btn_red));
                    mFollowBtnUnderLine.setVisibility(View.VISIBLE);
                    mFansBtnUnderLine.setVisibility(View.INVISIBLE);
                    // The tab switch loads the full follow list into the backup, then clears the
                    // search box, which fires afterTextChanged: that shows the full follow list
                    // again and empties the backup.
                    mFollowFindData.clear();
                    for (int i = 0; i < mFullFollowData.size(); i++) {
                        mFollowFindData.add(mFullFollowData.get(i));
                    }
                    // Clearing the search text ends any search, so the follow tab always comes
                    // back showing the full list.
                    mFollowSearchText.setText("");
                    mFollowAdapterView.setVisibility(View.VISIBLE);
                    mFansAdapterView.setVisibility(View.INVISIBLE);
                }
            }
        });

        v.findViewById(R.id.firends_header_fans_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to fans leaves the follow search text and any search results as they
                // are.
                if (mIsSelectFollow) {
                    mIsSelectFollow = false;
                    mFansBtnText.setTextColor(getResources().getColor(R.color.white));
                    mFollowBtnText.setTextColor(getResources().getColor(R.color.firends_btn_red));
                    mFansBtnUnderLine.setVisibility(View.VISIBLE);
                    mFollowBtnUnderLine.setVisibility(View.INVISIBLE);
                    mFansAdapterView.setVisibility(View.VISIBLE);
                    mFollowAdapterView.setVisibility(View.INVISIBLE);
                }
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Type 1 reloads the follow list and any other value reloads the fans list. A new task object
     * is made for each load because an AsyncTask instance can execute only once. A load that is
     * still RUNNING is not started twice, so a refresh during it just waits for that load's
     * result.
     */
    private void AddItemToContainer(int type){
        if (type == 1) {

            if (mReflashFollowTask.getStatus() != AsyncTask.Status.RUNNING) {
                mReflashFollowTask = new GetFollowTask();
                mReflashFollowTask.execute();
            }
        } else{
            if (mReflashFansTask.getStatus() != AsyncTask.Status.RUNNING) {
                mReflashFansTask = new GetFansTask();
                mReflashFansTask.execute();
            }
        }
    }

    /**
     * Loads the user's follow list. The GET runs off the main thread, and onPostExecute rebuilds
     * the lists on the main thread.
     */
    public class GetFollowTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... objects) {
            return HttpWork.get(
                    UrlUtils.getFollowUrl(Preferences.getInstance().getUserID()), null);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            // The pull-refresh header stops whatever the answer. A null result, a non-200 status
            // or a JSONException leaves the current list unchanged.
            mFollowAdapterView.stopRefresh();
            if (result != null) {
                if (result.first == 200) {
                    synchronized (mFollowLock) {
                        mFullFollowData.clear();
                        mFollowData.clear();
                        // Clearing the search text fires the TextWatcher, which shows the (just
                        // cleared) full list and empties the backup. mFollowData is replaced by a
                        // new list just below, so any search state is dropped and the freshly
                        // loaded list is shown.
                        mFollowSearchText.setText("");
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(result.second);
                            // Each parsed map is added to both mFollowData and mFullFollowData, so
                            // the two lists share row objects until a search or the watcher puts
                            // copies into mFollowData.
                            mFollowData = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("title", jobj.getString("ID"));
                                map1.put("is_twoway", jobj.getBoolean("is_twoway"));
                                map1.put("thumbnail", jobj.getString("thumbnail"));
                                map1.put("visiable", true);
                                mFollowData.add(map1);
                                mFullFollowData.add(map1);
                            }

                            // The adapter is notified only after the whole array has parsed.
                            mFollowAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }


    /**
     * Loads the user's fans. It uses the same threading as GetFollowTask, with no search state to
     * reset.
     */
    public class GetFansTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... objects) {
            return HttpWork.get(
                    UrlUtils.getFansUrl(Preferences.getInstance().getUserID()), null);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            // As for the follow list, the refresh header stops whatever the answer.
            mFansAdapterView.stopRefresh();
            if (result != null) {
                if (result.first == 200) {
                    synchronized (mFanLock) {
                        mFansData.clear();
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(result.second);
                            // A new list object replaces the old one, and FansAdapter reads it
                            // through the field on its next call.
                            mFansData = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                HashMap<String, Object> map1 = new HashMap<String, Object>();
                                map1.put("title", jobj.getString("ID"));
                                map1.put("is_twoway", jobj.getBoolean("is_twoway"));
                                map1.put("thumbnail", jobj.getString("thumbnail"));
                                map1.put("visiable", true);
                                mFansData.add(map1);
                            }

                            mFansAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }


    @Override
    public void onRefresh() {
        // 1 selects the follow list and 2 the fans list, matching AddItemToContainer.
        AddItemToContainer(( mIsSelectFollow) ? 1 : 2);
    }


    /**
     * Pull-to-load is disabled for both lists in onCreateView, and this does nothing.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Holds a row's avatar, button, name text and root view. It is stored as the row view's tag,
     * so a reused view skips findViewById.
     */
    public final class ViewHolder{
        public ImageView img;
        public ImageButton viewBtn;
        public TextView title;
        public View layout;
    }

    /**
     * Draws mFollowData rows. getItem returns null and getItemId returns 0, so code that needs row
     * data indexes mFollowData directly.
     */
    public class FollowAdapter extends BaseAdapter {

        private LayoutInflater mInflater;


        public FollowAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFollowData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View xView, ViewGroup parent) {
            // A row whose visiable is false gets a fresh blank view each time, never a reused one.
            if (!((Boolean) mFollowData.get(position).get("visiable"))) {
                return mInflater.inflate(R.layout.list_white_space, null);
            }
            else {
                final ViewHolder holder;
                // 复用xView，否则为Item新建View和ViewHolder
                if (xView == null || xView.getId() == R.id.list_white_space) {
                    holder = new ViewHolder();
                    xView = mInflater.inflate(R.layout.listview_item_firends_follow, null);

                    holder.img = (ImageView) xView.findViewById(R.id.firends_follow_item_img);
                    holder.title = (TextView) xView.findViewById(R.id.firends_follow_item_id_text);
                    holder.viewBtn = (ImageButton) xView.findViewById(R.id.firends_follow_item_follow);
                    holder.layout = xView;
                    xView.setTag(holder);
                } else {

                    holder = (ViewHolder) xView.getTag();
                }

                // The avatar URL comes from the row's thumbnail. Loading, empty and failed cases
                // all show the default avatar.
                mImageLoader.displayImage((String) mFollowData.get(position).get("thumbnail"), holder.img, mHeaderImageLoaderOptions);

                holder.title.setText((String) mFollowData.get(position).get("title"));

                // Every row must hold a Boolean is_twoway; search rows get it from relation 3 and
                // all other rows set it directly.
                final boolean isTwoWay = (Boolean) mFollowData.get(position).get("is_twoway");
                // Only search results carry "relation". Rows from the follow list get -1 and take
                // the is_twoway background. Relation 3, which the search reads as mutual, takes
                // the mutual background as 2 does.
                final boolean isHasRelation = mFollowData.get(position).containsKey("relation");
                final int relation;

                if (isHasRelation) {
                    relation = (Integer) mFollowData.get(position).get("relation");
                } else {
                    relation = -1;
                }

                if (!isHasRelation) {
                    holder.viewBtn.setBackgroundResource((isTwoWay) ? R.drawable.button_relation_followed_each : R.drawable.button_relation_followed);
                } else if (relation == 0) {
                    holder.viewBtn.setBackgroundResource(R.drawable.friends_follow_btn_selector);
                } else if (relation == 1) {
                    holder.viewBtn.setBackgroundResource(R.drawable.button_relation_followed);
                } else if (relation == 2 || relation == 3) {
                    holder.viewBtn.setBackgroundResource(R.drawable.button_relation_followed_each);
                }

                // Rows titled with the fixed literal get no click listener, so their button does
                // nothing. Every other row gets a listener bound to this position and the relation
                // read above.
                holder.viewBtn.setOnClickListener((((String) mFollowData.get(position).get("title")).equals("衣闺蜜官方")) ? null : new View.OnClickListener() {  //关注按钮点击事件
                    @Override
                    public void onClick(View v) {
                        // relation 0 means not followed, 1 and 2 mean followed, 3 (which the
                        // search reads as mutual) counts as 2, and any other value, including -1
                        // for plain follow rows, goes to the last branch. That branch unfollows and
                        // removes the row from the list.
                        if (relation == 0) {
                            // Trace for relation 0: on success the clicked button briefly takes
                            // the mutual background. The first notify redraws the row still at
                            // relation 0; then relation becomes 1, and the second notify draws the
                            // followed background.
                            FollowTask followTask = new FollowTask() {
                                @Override
                                protected void onPostExecute(Pair<Integer, String> pair) {
                                    try {
                                        // The request runs off the main thread, and the rest of
                                        // this handler acts on the server's answer. A non-200
                                        // status or any exception leaves the row unchanged.
                                        if (pair == null || pair.first != 200) {
                                            return;
                                        }
                                        v.setBackgroundResource(R.drawable.button_relation_followed_each);
                                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                                        map1.put("title", mFollowData.get(position).get("title"));
                                        map1.put("is_twoway", false);
                                        map1.put("thumbnail", mFollowData.get(position).get("thumbnail"));
                                        map1.put("visiable", true);
                                        // The new follow is added to the full follow list, so it
                                        // shows once the search box is cleared. It is stored with
                                        // is_twoway false.
                                        mFullFollowData.add(map1);
                                        mFollowAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        return;
                                    }
                                    // Reached only on success, because both failure paths return
                                    // earlier.
                                    mFollowData.get(position).put("relation", 1);
                                    mFollowAdapter.notifyDataSetChanged();
                                    showInfo((String) mFollowData.get(position).get("title"), false);
                                }
                            };
                            followTask.execute((String) mFollowData.get(position).get("title"));
                        } else if (relation == 1 || relation == 2 || relation == 3) {
                            // The title is read before the request and used to match full-list
                            // entries when the answer arrives.
                            final String title = (String) mFollowData.get(position).get("title");
                            UnFollowTask unfollowTask = new UnFollowTask() {
                                @Override
                                protected void onPostExecute(Pair<Integer, String> pair) {
                                    try {
                                        if (pair != null && pair.first == 200) {
                                            // An unfollowed search result stays in the list with
                                            // relation 0 so it can be followed again. Its entries
                                            // are removed from the full follow list instead.
                                            mFollowData.get(position).put("relation", 0);
                                            mFollowData.get(position).put("is_twoway", false);
                                            mFollowAdapter.notifyDataSetChanged();
                                            for (int i = 0; i < mFullFollowData.size(); i++) {
                                                if (mFullFollowData.get(i).get("title").equals(title)) {
                                                    mFullFollowData.remove(i);
                                                }
                                            }
                                            showInfo((String) mFollowData.get(position).get("title"), true);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            unfollowTask.execute(title);
                        } else {
                            final String title = (String) mFollowData.get(position).get("title");
                            UnFollowTask unfollowTask = new UnFollowTask() {
                                @Override
                                protected void onPostExecute(Pair<Integer, String> pair) {
                                    try {
                                        if (pair != null && pair.first == 200) {
                                            // Removes the row itself, then every full-list entry
                                            // with the same title. The loop walks backward, so
                                            // each removal leaves the indices still to visit
                                            // unchanged.
                                            mFollowData.remove(position);
                                            for (int i = mFullFollowData.size() - 1; i > -1; i--) {
                                                if (mFullFollowData.get(i).get("title").equals(title)) {
                                                    mFullFollowData.remove(i);
                                                }
                                            }
                                            mFollowAdapter.notifyDataSetChanged();
                                            showInfo(title, true);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            unfollowTask.execute(title);
                        }
                    }
                });

                // Fetches the user's profile JSON and opens MyHomeActivity with the id and that
                // JSON. A null or empty answer shows the network error toast instead.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String id = (String) mFollowData.get(position).get("title");
                        String uInfo = HttpRun.getUserInfo(id, Preferences.getInstance().getUserID());

                        if (uInfo != null && !uInfo.equals("")) {
                            Intent intent  = new Intent();
                            intent.putExtra("userID",id);
                            intent.putExtra("userInfoJson",uInfo);
                            intent.setClass(getActivity(), MyHomeActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                return xView;
            }
        }

    }


    /**
     * Draws mFansData rows. It has no search, and its button both follows and unfollows.
     */
    public class FansAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FansAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFansData.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position,  View xView, ViewGroup parent) {
            // Same blank-row and view reuse rules as FollowAdapter.
            if (!((Boolean) mFansData.get(position).get("visiable"))) {
                return mInflater.inflate(R.layout.list_white_space, null);
            }
            else {
                final ViewHolder holder;
                // 复用xView，否则为Item新建View和ViewHolder
                if (xView == null || xView.getId() == R.id.list_white_space) {
                    holder = new ViewHolder();
                    xView = mInflater.inflate(R.layout.listview_item_firends_fans, null);

                    holder.img = (ImageView) xView.findViewById(R.id.firends_fans_item_img);
                    holder.title = (TextView) xView.findViewById(R.id.firends_fans_item_id_text);
                    holder.viewBtn = (ImageButton) xView.findViewById(R.id.firends_fans_item_follow);
                    holder.layout = xView;
                    xView.setTag(holder);
                } else {
                    holder = (ViewHolder) xView.getTag();
                }

                mImageLoader.displayImage((String) mFansData.get(position).get("thumbnail"), holder.img, mHeaderImageLoaderOptions);
                holder.title.setText((String) mFansData.get(position).get("title"));
                boolean isTwoWay = (Boolean) mFansData.get(position).get("is_twoway");
                // is_twoway true shows the mutual background, and a click then unfollows. false
                // shows the follow button, and a click then follows.
                holder.viewBtn.setBackgroundResource((isTwoWay) ? R.drawable.button_relation_followed_each : R.drawable.friends_follow_btn_selector);

                holder.viewBtn.setOnClickListener(((String) mFansData.get(position)
                        .get("title")).equals("衣闺蜜官方") ? null : new View.OnClickListener() {  //关注按钮点击事件
                    @Override
                    public void onClick(View v) {
                        List<HashMap<String, Object>> data;
                        // Read once at click time, twoway picks the request; on success its
                        // inverse becomes the row's new is_twoway.
                        boolean twoway = (Boolean) mFansData.get(position).get("is_twoway");
                        String search = mFollowSearchText.getText().toString();

                        // While a search is active, mFollowData holds search results and
                        // mFollowFindData the follow list as it was before the search. Follow
                        // changes made from the fans tab go into that list, and into
                        // mFullFollowData, which is shown once the search is cleared.
                        if (search != null && !search.equals("")) {
                            data = mFollowFindData;
                        } else {
                            data = mFollowData;
                        }
                        if (twoway) {
                            UnFollowTask unfollowTask = new UnFollowTask() {
                                @Override
                                protected void onPostExecute(Pair<Integer, String> pair) {
                                    try {
                                        if (pair == null || pair.first != 200) {
                                            return;
                                        }
                                        v.setBackgroundResource(R.drawable.friends_follow_btn_selector);
                                        // Removes only the last matching row of the chosen list
                                        // (searching from the end, then break), but every matching
                                        // entry in mFullFollowData.
                                        for (int i = data.size() - 1; i > -1; i--) {
                                            if (data.get(i).get("title").equals(mFansData.get(position).get("title"))) {
                                                data.remove(i);
                                                break;
                                            }
                                        }
                                        for (int i = mFullFollowData.size() - 1; i > -1; i--) {
                                            if (mFullFollowData.get(i).get("title").equals(mFansData.get(position).get("title"))) {
                                                mFullFollowData.remove(i);
                                            }
                                        }
                                        mFollowAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        return;
                                    }
                                    showInfo((String) mFansData.get(position).get("title"), true);
                                    // Reached only after the request succeeds, because every
                                    // failure path returns early. The fan row then flips between
                                    // the follow and the mutual state.
                                    mFansData.get(position).put("is_twoway", !twoway);
                                    mFansAdapter.notifyDataSetChanged();
                                }
                            };
                            // The fan's title is the account id sent with the request.
                            unfollowTask.execute((String) mFansData.get(position).get("title"));
                        } else {
                            FollowTask followTask = new FollowTask() {
                                @Override
                                protected void onPostExecute(Pair<Integer, String> pair) {
                                    try {
                                        if (pair == null || pair.first != 200) {
                                            return;
                                        }
                                        v.setBackgroundResource(R.drawable.button_relation_followed_each);
                                        // One map is added to both data and mFullFollowData, so
                                        // they share it. It is stored as mutual because the
                                        // account just followed is already a fan.
                                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                                        map1.put("title", mFansData.get(position).get("title"));
                                        map1.put("thumbnail", mFansData.get(position).get("thumbnail"));
                                        map1.put("is_twoway", true);
                                        map1.put("visiable", true);
                                        data.add(map1);
                                        mFullFollowData.add(map1);
                                        mFollowAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        return;
                                    }
                                    showInfo((String) mFansData.get(position).get("title"), false);
                                    // Same flip as in the unfollow path: false becomes true after
                                    // a follow.
                                    mFansData.get(position).put("is_twoway", !twoway);
                                    mFansAdapter.notifyDataSetChanged();
                                }
                            };
                            followTask.execute((String) mFansData.get(position).get("title"));
                        }
                    }
                });

                // Same profile lookup and navigation as a follow-row click.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String id = (String) mFansData.get(position).get("title");
                        String uInfo = HttpRun.getUserInfo(id, Preferences.getInstance().getUserID());
                        if (uInfo != null && !uInfo.equals("")) {
                            Intent intent = new Intent();
                            intent.putExtra("userID", id);
                            intent.putExtra("userInfoJson", uInfo);
                            intent.setClass(getActivity(), MyHomeActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                return xView;
            }
        }

    }



    /**
     * Confirms a follow (isDelete false) or an unfollow (isDelete true) of the given id in a
     * dialog with one button. The empty click handler just lets the dialog close.
     */
    public void showInfo(String id, boolean isDelete) {

        new AlertDialog.Builder(getActivity())
                .setTitle(isDelete ? "取消关注" : "关注成功")
                .setMessage(isDelete ? "您已取消对" + id + "的关注" : "您已对" + id + "关注成功")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                        }
                )
                .show();
    }


    /**
     * Sends a DELETE to the user's follow URL, with the session and the account id from the first
     * execute argument as headers. Callers subclass it anonymously to act on the returned status
     * and body in onPostExecute.
     */
    public class UnFollowTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... objects) {

            HashMap<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Session", Preferences.getInstance().getSession());
            headerMap.put("FollowID", objects[0]);
            return HttpWork.delete(
                    UrlUtils.getFollowUrl(Preferences.getInstance().getUserID()), headerMap);
        }
    }

    /**
     * Same headers as UnFollowTask, but sends a PUT with an empty body. objects[0] is read, so
     * execute must be given at least one string.
     */
    public class FollowTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... objects) {

            HashMap<String, String> headerMap = new HashMap<String, String>();
            headerMap.put("Session", Preferences.getInstance().getSession());
            headerMap.put("FollowID", objects[0]);
            return HttpWork.put(
                    UrlUtils.getFollowUrl(Preferences.getInstance().getUserID()), headerMap, "", HttpWork.JSON);
        }
    }

}
