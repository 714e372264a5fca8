/*
 * Builds a browsing screen around a waterfall fragment. It has a row of four tabs that set the
 * waterfall's search type, and a drop-down popup of three location rows that set its location
 * type. A coin button opens the login screen or the coins screen depending on whether a user ID is
 * stored, and a banner pager sits as the waterfall's header. All wiring happens in onCreateView,
 * which looks the waterfall up by id rather than creating it. The two inner listeners share the
 * popup and the waterfall through this class's fields, and each remembers its current choice so
 * that a repeated pick does nothing. Banner data comes from three semicolon-separated preference
 * strings whose entries are matched by position.
 */
package com.peltezo.app.treasure;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.peltezo.app.AccountActivity;
import com.peltezo.app.R;
import com.peltezo.app.custom_ui.image_indicator.ImageFragmentAdapter;
import com.peltezo.app.custom_ui.waterfall.WaterFallFragment;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.MyCoinsActivity;

import java.util.ArrayList;
import java.util.List;

public class TreasureFragment extends Fragment {
    /**
     * Created in onCreateView. The filter button toggles it, and the location listener dismisses
     * it after a new choice.
     */
    private PopupWindow mPop;
    /**
     * Set in onCreateView and read by both inner listeners, which push the user's choices into it.
     */
    private WaterFallFragment mWaterFallFrament;

    /**
     * Creates the fragment with no arguments bundle; all setup happens in onCreateView.
     */
    public static Fragment newInstance() {
        Fragment fragment = new TreasureFragment();

        return fragment;
    }

    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_treasure, container, false);

        // Inflated with no parent, so the popup's wrap-content size, not a container's layout
        // params, decides how big it is.
        View pop_v = inflater.inflate(R.layout.pop_location_window, null);
        mPop = new PopupWindow(pop_v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        // 点击外部可关闭
        mPop.setBackgroundDrawable(new BitmapDrawable());
        // Together with the background set above, outside touch lets a tap outside the popup close
        // it; focusable lets the popup take key input such as the back key.
        mPop.setOutsideTouchable(true);
        mPop.setFocusable(true);
        LinearLayout popAllLayout = (LinearLayout) pop_v.findViewById(R.id.pop_location_all_layout);
        LinearLayout popCityLayout = (LinearLayout) pop_v.findViewById(R.id.pop_location_city_layout);
        LinearLayout popNearLayout = (LinearLayout) pop_v.findViewById(R.id.pop_location_near_layout);
        // One listener serves all three rows and tells them apart by view id.
        OnPopLocationClickedListener pop_cl = new OnPopLocationClickedListener(popAllLayout, popCityLayout, popNearLayout);
        popAllLayout.setOnClickListener(pop_cl);
        popCityLayout.setOnClickListener(pop_cl);
        popNearLayout.setOnClickListener(pop_cl);

        view.findViewById(R.id.treasure_filter_location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles the popup, so a second tap while it is open closes it. Here
                // view is the tapped button, so the popup drops down under it.
                if (mPop.isShowing()) {
                    mPop.dismiss();
                } else {
                    mPop.showAsDropDown(view);
                }
            }
        });

        view.findViewById(R.id.treasure_my_coin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ID = Preferences.getInstance().getUserID();
                // A null or empty stored user ID counts as not logged in.
                if (ID == null || ID.equals("")) {// 若没登录,则弹出登录页面
                    Toast.makeText(TreasureFragment.this.getActivity(), "登录之后才可查看", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(TreasureFragment.this.getActivity(), AccountActivity.class);
                    TreasureFragment.this.getActivity().startActivity(intent);
                } else {// 若已登录,则跳转到我的金币页面
                    Intent intent = new Intent();
                    intent.setClass(TreasureFragment.this.getActivity(), MyCoinsActivity.class);
                    TreasureFragment.this.getActivity().startActivity(intent);
                }
            }
        });


        RelativeLayout hot_tab = (RelativeLayout) view.findViewById(R.id.treasure_hot_layout);
        RelativeLayout new_tab = (RelativeLayout) view.findViewById(R.id.treasure_new_layout);
        RelativeLayout follow_tab = (RelativeLayout) view.findViewById(R.id.treasure_follow_layout);
        RelativeLayout snap_tab = (RelativeLayout) view.findViewById(R.id.treasure_snap_layout);
        // One listener serves all four tabs. It starts with the hot tab as current, so a first tap
        // on hot does nothing.
        OnTabClickedListener l = new OnTabClickedListener(hot_tab, new_tab, follow_tab, snap_tab);
        hot_tab.setOnClickListener(l);
        new_tab.setOnClickListener(l);
        follow_tab.setOnClickListener(l);
        snap_tab.setOnClickListener(l);

        // Looked up by id, not created here, and used below with no null check, so the waterfall
        // fragment must already be registered with the fragment manager.
        mWaterFallFrament = (WaterFallFragment) getFragmentManager().findFragmentById(R.id.waterfall);

        // Set banner
        View bannerView = inflater.inflate(R.layout.waterfall_header_banner, mWaterFallFrament.getViewGroup(), false);
        ViewPager pager = (ViewPager) bannerView.findViewById(R.id.pager);
        // The three strings are read as parallel lists split on ';', where entry n of each belongs
        // to banner n.
        String bannerListStr = Preferences.getInstance().getBannerUrlListString();
        String orderGuidListStr = Preferences.getInstance().getBannerOrderGuidListString();
        String tagListStr = Preferences.getInstance().getBannerTagListString();

        List<String> bannerList = new ArrayList<>();
        // The positions of the banner string's empty entries.
        List<Integer> skipped = new ArrayList<>();
        if (bannerListStr != null) {
            // Example: "a;;b" splits to [a, "", b], so bannerList becomes [a, b] and skipped holds
            // 1. Trailing separators add no entries, because String.split drops trailing empty
            // strings.
            String[] splitedStr = bannerListStr.split(";");
            for (int i = 0; i < splitedStr.length; i++) {
                if (splitedStr[i] == null || splitedStr[i].equals("") || splitedStr[i].equals(";")) {
                    skipped.add(i);
                    continue;
                }
                bannerList.add(splitedStr[i]);
            }
        }
        // Unlike bannerList, this list and tagList keep their own empty entries. They skip the
        // positions that bannerList skipped, so their positions line up with it. A null string
        // leaves the list empty.
        List<String> orderGuidList = new ArrayList<>();
        if (orderGuidListStr != null) {
            String[] splitedStr = orderGuidListStr.split(";");
            // split returns an empty array only when the string holds nothing but separators, such
            // as ";;". In that case one blank per banner keeps this list as long as bannerList.
            if (splitedStr.length == 0) {
                for (int i = 0; i < bannerList.size(); i++) {
                    orderGuidList.add("");
                }
            } else {
                // Example: with skipped = [1], "g1;g2;g3" gives [g1, g3], matching banners [a, b].
                // Entries beyond the banner count are still kept, and a shorter string leaves this
                // list shorter than bannerList.
                for (int i = 0; i < splitedStr.length; i++) {
                    if (skipped.contains(i))
                        continue;
                    orderGuidList.add(splitedStr[i]);
                }
            }
        }
        List<String> tagList = new ArrayList<>();
        if (tagListStr != null) {
            String[] splitedStr = tagListStr.split(";");
            // Same rule as for orderGuidList: all separators gives one blank per banner, otherwise
            // the skipped positions are dropped.
            if (splitedStr.length == 0) {
                for (int i = 0; i < bannerList.size(); i++) {
                    tagList.add("");
                }
            } else {
                for (int i = 0; i < splitedStr.length; i++) {
                    if (skipped.contains(i))
                        continue;
                    tagList.add(splitedStr[i]);
                }
            }
        }

        // The three lists are passed as built and can differ in length: the adapter counts a
        // missing order or tag entry as "".
        ImageFragmentAdapter bannerAdapter = new ImageFragmentAdapter(getFragmentManager(),
                bannerList, orderGuidList, tagList);
        // CirclePageIndicator requires the pager to have an adapter when it is bound, so the
        // adapter must be set first.
        pager.setAdapter(bannerAdapter);
        ((CirclePageIndicator) bannerView.findViewById(R.id.indicator)).setViewPager(pager);
        // The banner is added as the header before startWork is called on the waterfall.
        mWaterFallFrament.addHeader(bannerView);
        mWaterFallFrament.startWork();

        return view;
    }

    /**
     * Keeps one of the four tabs styled as active and maps the tapped tab to the waterfall's
     * search type.
     */
    class OnTabClickedListener implements View.OnClickListener {
        RelativeLayout mHotTab;
        RelativeLayout mNewTab;
        RelativeLayout mFollowTab;
        RelativeLayout mSnapTab;
        /**
         * Tab currently styled as active. Only a set method called with true changes it.
         */
        RelativeLayout mCurTab;

        public OnTabClickedListener(RelativeLayout hot_tab, RelativeLayout new_tab, RelativeLayout follow_tab, RelativeLayout snap_tab) {
            mHotTab = hot_tab;
            mNewTab = new_tab;
            mFollowTab = follow_tab;
            mSnapTab = snap_tab;
            mCurTab = mHotTab;
        }

        @Override
        public void onClick(View view) {
            int activeID = view.getId();
            // Tapping the active tab changes neither styling nor search type, so the waterfall is
            // not told again.
            if (activeID == mCurTab.getId()) {
                return;
            }

            if (activeID == mHotTab.getId()) {
                setFollowTab(false);
                setSnapTab(false);
                setNewTab(false);
                setHotTab(true);
                // Hot maps to Hotest. The other branches map new to Newest, follow to Like and
                // snap to Closest.
                mWaterFallFrament.setSearchType(WaterFallFragment.SearchType.Hotest);
            } else if (activeID == mNewTab.getId()) {
                setHotTab(false);
                setFollowTab(false);
                setSnapTab(false);
                setNewTab(true);
                mWaterFallFrament.setSearchType(WaterFallFragment.SearchType.Newest);
            } else if (activeID == mFollowTab.getId()) {
                setHotTab(false);
                setSnapTab(false);
                setNewTab(false);
                setFollowTab(true);
                mWaterFallFrament.setSearchType(WaterFallFragment.SearchType.Like);
            } else {
                setHotTab(false);
                setFollowTab(false);
                setNewTab(false);
                setSnapTab(true);
                mWaterFallFrament.setSearchType(WaterFallFragment.SearchType.Closest);
            }
        }

        private void setHotTab(boolean isActive) {
            if (isActive) {
                mCurTab = mHotTab;
            }
            // The tab was found by this same id, and View.findViewById matches the view itself, so
            // this styles mHotTab's own background. An inactive tab's image is made INVISIBLE
            // rather than GONE, so it keeps its space.
            mHotTab.findViewById(R.id.treasure_hot_layout).setBackgroundResource(isActive ? R.drawable.bg_tabbar_active : R.drawable.bg_tabbar);
            ((TextView) mHotTab.findViewById(R.id.treasure_hot_text)).setTextColor(getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
            mHotTab.findViewById(R.id.treasure_hot_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        }

        private void setNewTab(boolean isActive) {
            if (isActive) {
                mCurTab = mNewTab;
            }
            // Same styling rule as setHotTab, applied to the new tab's layout, text and image.
            mNewTab.findViewById(R.id.treasure_new_layout).setBackgroundResource(isActive ? R.drawable.bg_tabbar_active : R.drawable.bg_tabbar);
            ((TextView) mNewTab.findViewById(R.id.treasure_new_text)).setTextColor(getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
            mNewTab.findViewById(R.id.treasure_new_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        }

        private void setFollowTab(boolean isActive) {
            if (isActive) {
                mCurTab = mFollowTab;
            }
            // Same styling rule as setHotTab, applied to the follow tab.
            mFollowTab.findViewById(R.id.treasure_follow_layout).setBackgroundResource(isActive ? R.drawable.bg_tabbar_active : R.drawable.bg_tabbar);
            ((TextView) mFollowTab.findViewById(R.id.treasure_follow_text)).setTextColor(getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
            mFollowTab.findViewById(R.id.treasure_follow_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        }

        private void setSnapTab(boolean isActive) {
            if (isActive) {
                mCurTab = mSnapTab;
            }
            // Same styling rule as setHotTab, applied to the snap tab.
            mSnapTab.findViewById(R.id.treasure_snap_layout).setBackgroundResource(isActive ? R.drawable.bg_tabbar_active : R.drawable.bg_tabbar);
            ((TextView) mSnapTab.findViewById(R.id.treasure_snap_text)).setTextColor(getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
            mSnapTab.findViewById(R.id.treasure_snap_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Highlights the chosen location row, passes the matching location type to the waterfall, then
     * closes the popup.
     */
    class OnPopLocationClickedListener implements View.OnClickListener {
        private LinearLayout mPopAllLayout;
        private LinearLayout mPopCityLayout;
        private LinearLayout mPopNearLayout;
        /**
         * View id of the last applied row. -1 matches no row, so the first tap on any row is
         * always applied.
         */
        private int mLastClicked = -1;

        public OnPopLocationClickedListener(LinearLayout popAllLayout, LinearLayout popCityLayout, LinearLayout popNearLayout) {
            mPopAllLayout = popAllLayout;
            mPopCityLayout = popCityLayout;
            mPopNearLayout = popNearLayout;
        }

        @Override
        public void onClick(View view) {
            int vID = view.getId();
            switch (vID) {
                case R.id.pop_location_all_layout:
                    // A repeat tap on the active row returns before the dismiss at the end, so the
                    // popup stays open.
                    if (mLastClicked == R.id.pop_location_all_layout) {
                        return;
                    }

                    setCity(false);
                    setNear(false);
                    setAll(true);
                    // The All, City and Near rows map to the location types with the same names.
                    mWaterFallFrament.setLocationType(WaterFallFragment.LocationType.All);
                    break;
                case R.id.pop_location_city_layout:
                    if (mLastClicked == R.id.pop_location_city_layout) {
                        return;
                    }

                    setAll(false);
                    setNear(false);
                    setCity(true);
                    mWaterFallFrament.setLocationType(WaterFallFragment.LocationType.City);
                    break;
                case R.id.pop_location_near_layout:
                    if (mLastClicked == R.id.pop_location_near_layout) {
                        return;
                    }

                    setAll(false);
                    setCity(false);
                    setNear(true);
                    mWaterFallFrament.setLocationType(WaterFallFragment.LocationType.Near);
                    break;
            }

            // Recorded only after a change has been applied; the popup then closes.
            mLastClicked = vID;
            mPop.dismiss();
        }

        private void setAll(boolean isActive) {
            // An active row gets the selected red background and content red text. An inactive row
            // gets a transparent background and the normal tab text colour. setCity and setNear
            // use the same rule.
            mPopAllLayout.setBackgroundColor(isActive ? getResources().getColor(R.color.selected_red) : getResources().getColor(R.color.transparent));
            TextView t = (TextView) mPopAllLayout.findViewById(R.id.pop_location_all_text);
            t.setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.tabbar_text_normal));
        }

        private void setCity(boolean isActive) {
            mPopCityLayout.setBackgroundColor(isActive ? getResources().getColor(R.color.selected_red) : getResources().getColor(R.color.transparent));
            TextView t = (TextView) mPopCityLayout.findViewById(R.id.pop_location_city_text);
            t.setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.tabbar_text_normal));
        }

        private void setNear(boolean isActive) {
            mPopNearLayout.setBackgroundColor(isActive ? getResources().getColor(R.color.selected_red) : getResources().getColor(R.color.transparent));
            TextView t = (TextView) mPopNearLayout.findViewById(R.id.pop_location_near_text);
            t.setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.tabbar_text_normal));
        }
    }
}
