/*
 * Lets the user choose an address in the device's current city. On start it locates the device
 * with the Baidu location client; the fix's city (with 市 appended if missing) and district become
 * shared state and scope both search options, and only then is typing allowed. Each text change
 * requests online suggestions for the list. Tapping a suggestion or pressing search runs a
 * one-result place search in the city. A found point's coordinates, city, district and type go to
 * SelectAddrActivity, started for a result, and an OK result from it closes this screen with OK
 * too.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.peltezo.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入地址
 */
public class InputAddrActivity extends Activity {

    public final static int REQUEST_CODE_INPUTADDR = 0x8f;

    //参数
    public final static String PARAM_TYPE = "ParamType";

    //结果
    public final static String RESULT_CITY = "ResultCity";
    public final static String RESULT_AREA = "ResultArea";
    public final static String RESULT_LATITUDE = "ResultLatitude";
    public final static String RESULT_LONGITUDE = "ResultLongitude";

    /**
     * Screen type, read from the PARAM_TYPE extra (default 1) and kept across recreation; it is
     * forwarded to SelectAddrActivity and decides in onActivityResult whether returned data is
     * passed back.
     */
    private int mType = 1;

    /**
     * City and district of the current choice: first set from the location fix, then overwritten
     * by a tapped suggestion, and forwarded with every found point.
     */
    private String mCurCity;
    private String mCurDistanct;

    private EditText mEditText;
    private AddrAdapter mAdapter;

    /**
     * Backs the adapter; it is replaced by each suggestion result and cleared when the text
     * empties or no suggestions arrive.
     */
    private List<SuggestionResult.SuggestionInfo> mDataSource = new ArrayList<SuggestionResult.SuggestionInfo>();

    PoiSearch mPoiSearch = PoiSearch.newInstance();
    PoiCitySearchOption mSearchOption;
    SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
    SuggestionSearchOption mSuggestionSearchOption;
    GeoCoder geoCoder = GeoCoder.newInstance();

    private LocationClient mLocationClient;
    private ProgressDialog progressDialog = null;
    /**
     * Stays false until a fix with a city arrives; until then typed text is erased and the search
     * button does nothing, so no search runs without a city on the options.
     */
    private boolean mCanEdit = false;

    private ProgressDialog searchDialog = null;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under the same key PARAM_TYPE holds, so onCreate reads it back on recreation.
        savedInstanceState.putInt("ParamType", mType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The three search objects are created with the fields and released here.
        if (mSuggestionSearch != null)
            mSuggestionSearch.destroy();
        if (mPoiSearch != null)
            mPoiSearch.destroy();
        if(geoCoder != null)
            geoCoder.destroy();
        // A fix that arrives after the screen is gone is dropped.
        mLocationClient.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_addr);

        //恢复类型
        mType = (savedInstanceState == null) ? getIntent().getIntExtra(PARAM_TYPE, 1) : savedInstanceState.getInt(PARAM_TYPE);

        ListView addrListView = (ListView) findViewById(R.id.input_addr_list);
        mAdapter = new AddrAdapter(InputAddrActivity.this);
        addrListView.setAdapter(mAdapter);

        mEditText = (EditText) findViewById(R.id.feedback_edit_text);


        mSearchOption = new PoiCitySearchOption();
        // One result is enough because the place result handler only ever uses the first entry.
        mSearchOption.pageCapacity(1);

        mSuggestionSearchOption = new SuggestionSearchOption();

        //获取当前地区
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);
        // 设置定位方式的优先级。
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置坐标类型为百度经纬度
        option.setCoorType("bd09ll");
        // Address details are needed because the fix's city and district drive every later search.
        option.setIsNeedAddress(true);

        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(new BDLocationListener() {
            //实现BDLocationListener接口
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Only one fix is used: the waiting dialog closes and the client stops so no
                // further updates arrive.
                progressDialog.dismiss();
                mLocationClient.stop();

                if(bdLocation != null && bdLocation.getCity() != null
                        && !bdLocation.getCity().equals("")){
                    mCanEdit = true;
                    mCurCity = bdLocation.getCity();
                    // A city name without 市 at the end gets it appended; one that already ends
                    // with it is kept as is.
                    if(!mCurCity.endsWith("市"))
                        mCurCity += "市";
                    mCurDistanct = bdLocation.getDistrict();
                    // Both options get the city so suggestion and place searches stay within it.
                    mSearchOption.city(mCurCity);
                    mSuggestionSearchOption.city(mCurCity);
                }else{
                    //定位失败
                    Toast.makeText(InputAddrActivity.this, "定位失败,请稍后重试", Toast.LENGTH_SHORT).show();
                    // With no city nothing can be scoped, so the screen closes after the message.
                    finish();
                }

            }
        });

        // The dialog exists before start() so the listener's dismiss has something to close.
        progressDialog = ProgressDialog
                .show(InputAddrActivity.this, "请稍等...", "定位中...", true);
        mLocationClient.start();

        findViewById(R.id.input_addr_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            public void onGetPoiResult(PoiResult result){
                //获取POI检索结果

                if(searchDialog != null)
                    searchDialog.dismiss();

                // The search dialog is dismissed above on every outcome, so an error only needs
                // the toast.
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    List<PoiInfo> pInfoList = result.getAllPoi();
                    // An empty result, or a first place without a location (such as a transit
                    // line), returns without a message, but the dialog is already dismissed above.
                    if(pInfoList == null || pInfoList.size() == 0 || pInfoList.get(0).location == null) {
                        return;
                    }

                    PoiInfo pInfo = pInfoList.get(0);
                    Intent intent = new Intent();
                    // Same extras as the geocode path below; SelectAddrActivity reads them under
                    // these keys.
                    intent.putExtra("ParamType", mType);
                    intent.putExtra("ParamCity", mCurCity);
                    intent.putExtra("ParamDistanct", mCurDistanct);
                    intent.putExtra("ParamLatitude", pInfo.location.latitude);
                    intent.putExtra("ParamLongitude", pInfo.location.longitude);

                    intent.setClass(InputAddrActivity.this, SelectAddrActivity.class);
                    // Its result returns to onActivityResult, which may close this screen too.
                    startActivityForResult(intent, 0);
                }else{
                    Toast.makeText(InputAddrActivity.this, "搜索出错,请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
            public void onGetPoiDetailResult(PoiDetailResult result){
                //获取Place详情页检索结果

            }
        });

        OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if(searchDialog != null)
                    searchDialog.dismiss();

                // A missing result or one without a point shows a message; otherwise the point is
                // forwarded like a place result.
                if (result == null || result.getLocation() == null) {
                    Toast.makeText(InputAddrActivity.this, "搜索地址失败", Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("ParamType", mType);
                    intent.putExtra("ParamCity", mCurCity);
                    intent.putExtra("ParamDistanct", mCurDistanct);
                    intent.putExtra("ParamLatitude", result.getLocation().latitude);
                    intent.putExtra("ParamLongitude", result.getLocation().longitude);

                    intent.setClass(InputAddrActivity.this, SelectAddrActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                //获取反向地址搜索结果
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(geoListener);

        OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {
            public void onGetSuggestionResult(SuggestionResult res) {
                //获取在线建议检索结果

                if (res == null || res.getAllSuggestions() == null) {
                    // No suggestions empties the list so stale rows do not remain.
                    mDataSource.clear();
                    mAdapter.notifyDataSetChanged();
                    return;
                }

                // The adapter reads mDataSource on every call, so swapping the reference and
                // notifying is enough.
                mDataSource = res.getAllSuggestions();
                mAdapter.notifyDataSetChanged();
            }
        };
        mSuggestionSearch.setOnGetSuggestionResultListener(listener);

        mEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable editable) {
                // Before the fix, clear() triggers this method again with length 0, which falls
                // through to the empty case and clears the list.
                if(!mCanEdit && editable.length() > 0){
                    editable.clear();
                    return;
                }

                String s = editable.toString();
                if(s == null)
                    s = "";

                if("".equals(s)){
                    mDataSource.clear();
                    mAdapter.notifyDataSetChanged();
                    return;
                }

                // Each non-empty change sends one request; the answer arrives in the suggestion
                // listener above.
                mSuggestionSearchOption.keyword(s);
                mSuggestionSearch.requestSuggestion(mSuggestionSearchOption);
            }
        });

        findViewById(R.id.input_addr_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the location fix has set a city.
                if(!mCanEdit){
                    return;
                }

                String key = mEditText.getText().toString();
                if(key == null || key.equals("")){
                    return;
                }

                // Dismissed by the place or geocode result listener.
                searchDialog = ProgressDialog
                        .show(InputAddrActivity.this, "请稍等...", "搜索中...", true);
                mSearchOption.keyword(key);
                mPoiSearch.searchInCity(mSearchOption);
            }
        });

    }

    /**
     * Row views cached in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView addrText;

        public View splitView;
    }

    public class AddrAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AddrAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mDataSource.size();
        }

        public Object getItem(int position) {
            return mDataSource.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.listview_item_suggest_addr, null);
                holder.addrText = (TextView) convertView
                        .findViewById(R.id.item_suggest_addr_text);
                holder.splitView = convertView
                        .findViewById(R.id.item_suggest_addr_split_img);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            final SuggestionResult.SuggestionInfo pInfo = mDataSource.get(position);
            holder.addrText.setText(pInfo.key);

            // The divider is hidden only under the last row.
            holder.splitView.setVisibility(position == mDataSource.size() - 1 ? View.INVISIBLE : View.VISIBLE);

            // Set on each bind so a recycled row searches for the suggestion it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchDialog = ProgressDialog
                            .show(InputAddrActivity.this, "请稍等...", "搜索中...", true);

                    // The suggestion's city replaces the located one, and because mSearchOption
                    // keeps it, later button searches use that city as well.
                    mCurDistanct = pInfo.district;
                    mCurCity = pInfo.city;
                    mSearchOption.city(pInfo.city);
                    mSearchOption.keyword(pInfo.key);
                    mPoiSearch.searchInCity(mSearchOption);
                }
            });

            return convertView;

        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result closes this screen; a cancel leaves the user here to search again. For
        // type 1 no data is passed back, otherwise SelectAddrActivity's data is returned.
        if (resultCode == Activity.RESULT_OK) {
            if(mType == 1)
                setResult(Activity.RESULT_OK);
            else
                setResult(Activity.RESULT_OK, data);

            finish();
        }
    }

}
