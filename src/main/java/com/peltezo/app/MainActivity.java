/*
 * Hosts the main screen: a bottom tab bar of four items, each tied by a tag to one fragment in the
 * container, plus a publish button. Tapping an item goes through selectItem, which moves the
 * selection mark and calls showFragment. That method creates each fragment on first use;
 * afterwards it only hides the current fragment and shows the chosen one, so fragments stay alive
 * between tab changes. The Friends and Mine items and the publish button need a saved login and
 * otherwise open AccountActivity. A two-step guide overlay appears for logged-in users until they
 * finish it, and JPush is told of each resume and pause.
 */
package com.peltezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.custom_ui.TabBarItem;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.found.FoundFragment;
import com.peltezo.app.friends.FriendsFragment;
import com.peltezo.app.mine.MineFragment;
import com.peltezo.app.treasure.TreasureFragment;

/**
 * 主框架
 */

public class MainActivity extends FragmentActivity{

    private static final String TAG = "MainActivity";

    /**
     * Fragment manager tags; each one also decides which fragment class showFragment creates.
     */
    private static final String TREASURE_FRAGMENT_TAG = "Treasure";
    private static final String FOUND_FRAGMENT_TAG = "Found";
    private static final String FIRENDS_FRAGMENT_TAG = "Firends";
    private static final String MINE_FRAGMENT_TAG = "Mine";

    /**
     * Tab item currently marked selected; null only until the first selectItem call at the end of
     * onCreate.
     */
    private TabBarItem mCurItem;
    private TabBarItem mTreasureTabBarItem;
    private TabBarItem mFoundTabBarItem;
    private TabBarItem mFirendsTabBarItem;
    private TabBarItem mMineTabBarItem;
    /**
     * Fragment currently shown; the next showFragment call hides it before showing the new one.
     */
    private Fragment mCurFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Here a login means only a non-empty user ID, whereas the Friends and Mine items check
        // the session instead.
        boolean isLogin = (Preferences.getInstance().getUserID() != null && !Preferences.getInstance().getUserID().equals(""));
        // Only the second step's button clears the guide flag, so leaving after step one shows the
        // guide again on the next launch.
        if(Preferences.getInstance().getNeedLearnMainPage() && isLogin){
            final View learnView = findViewById(R.id.newer_learn_layout_main);
            learnView.setVisibility(View.VISIBLE);
            // The empty listener makes the overlay consume taps, so the tab bar under it cannot be
            // used until the guide is finished.
            learnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            final View learnLayout_1 = findViewById(R.id.newer_learn_layout_1);
            learnLayout_1.setVisibility(View.VISIBLE);
            learnLayout_1.findViewById(R.id.newer_learn_layout_1_ok_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    learnLayout_1.setVisibility(View.GONE);
                    final View learnLayout_2 = findViewById(R.id.newer_learn_layout_2);
                    learnLayout_2.setVisibility(View.VISIBLE);
                    View okBtn = learnLayout_2.findViewById(R.id.newer_learn_layout_2_ok_btn);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            learnView.setVisibility(View.GONE);
                            learnLayout_2.setVisibility(View.GONE);
                            Preferences.getInstance().setNeedLearnMainPage(false);
                        }
                    });
                }
            });
        }

        ImageButton publishBtn = (ImageButton) findViewById(R.id.tabbar_item_publish_btn);
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ID = Preferences.getInstance().getUserID();
                // Publishing needs a saved user ID. Without one, a toast explains why and the
                // account screen opens.
                if(ID!=null && !ID.equals(""))
                {
                    final Preferences pf = Preferences.getInstance();
                    // The GUID is fetched off the main thread.
                    new AsyncTask<String, Object, String>() {
                        @Override
                        protected String doInBackground(String... strings) {
                            String guid = null;
                            try {
                                // A network error is logged and leaves guid null, which
                                // onPostExecute turns into the network error dialog.
                                guid = HttpRun.getOrderGUID(pf.getUserID(),pf.getSession());
                            }catch (HttpRun.NetConnectError e)
                            {
                                Log.e(TAG,e.getMessage());
                            }
                            return guid;
                        }

                        @Override
                        protected void onPostExecute(String guid) {
                            if(guid == null)
                            {
                                com.peltezo.app.Network.Helper.showNetErrorDialog(MainActivity.this);
                            }else {
                                // The activity is started from the application context, which is
                                // not an activity, so FLAG_ACTIVITY_NEW_TASK is required.
                                Context context = getApplicationContext();
                                Intent intent = new Intent();
                                Bundle b = new Bundle();
                                // The GUID is passed in the extras under the "ParamGUID" key.
                                b.putString("ParamGUID", guid);
                                intent.putExtras(b);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setClass(context, PublishActivity.class);
                                context.startActivity(intent);
                            }
                        }
                    }.execute();
                }else{
                    Toast.makeText(MainActivity.this,"登录之后才可发布", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AccountActivity.class);
                    startActivity(intent);
                }
            }
        });

        mTreasureTabBarItem = (TabBarItem) findViewById(R.id.tabbar_item_treasure);
        mTreasureTabBarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(mTreasureTabBarItem,TREASURE_FRAGMENT_TAG);
            }
        });
        mFoundTabBarItem = (TabBarItem) findViewById(R.id.tabbar_item_found);
        mFoundTabBarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(mFoundTabBarItem, FOUND_FRAGMENT_TAG);
            }
        });
        mFirendsTabBarItem = (TabBarItem) findViewById(R.id.tabbar_item_friends);
        mFirendsTabBarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Friends needs a non-empty session. Without one, the selection stays as it was
                // and the account screen opens.
                String session = Preferences.getInstance().getSession();
                if(session == null || session.equals(""))
                {
                    Toast.makeText(MainActivity.this, "登录之后才可使用", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AccountActivity.class);
                    startActivity(intent);
                }else{
                    selectItem(mFirendsTabBarItem, FIRENDS_FRAGMENT_TAG);
                }

            }
        });
        mMineTabBarItem = (TabBarItem) findViewById(R.id.tabbar_item_mine);
        mMineTabBarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String session = Preferences.getInstance().getSession();
                if(session == null || session.equals(""))
                {
                    Toast.makeText(MainActivity.this, "登录之后才可使用", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, AccountActivity.class);
                    startActivity(intent);
                }
                else {
                    selectItem(mMineTabBarItem, MINE_FRAGMENT_TAG);
                }
            }
        });

        // The Treasure tab is shown first, and its fragment is created by this call.
        selectItem(mTreasureTabBarItem,TREASURE_FRAGMENT_TAG);
    }

    private void selectItem(TabBarItem item,String fTag){
        // Tapping the item that is already selected does nothing, so its fragment is neither shown
        // again nor passed through showFragment.
        if(!item.isItemSelect())
        {
            if(mCurItem!=null)
            {
                mCurItem.setItemSelect(false);
            }
            item.setItemSelect(true);
            mCurItem = item;
            showFragment(fTag);
        }
    }

    private void showFragment(String fragmentTag){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The fragment manager, not a field, remembers each fragment by its tag, so a fragment
        // found here is reused instead of being created again.
        Fragment f = fm.findFragmentByTag(fragmentTag);
        if(f == null){
            if(TREASURE_FRAGMENT_TAG.equals(fragmentTag)){
                f = TreasureFragment.newInstance();
            }
            else if(FOUND_FRAGMENT_TAG.equals(fragmentTag))
            {
                f = FoundFragment.newInstance();
            }
            else if(FIRENDS_FRAGMENT_TAG.equals(fragmentTag))
            {
                f = FriendsFragment.newInstance();
            }
            else if(MINE_FRAGMENT_TAG.equals(fragmentTag))
            {
                f = MineFragment.newInstance();
            }

            // Added only on first use; later calls find it by tag.
            ft.add(R.id.container, f, fragmentTag);
        }
        
        // reflash is called on MineFragment each time it is shown, not only when it is created.
        if(f instanceof MineFragment)
        {
            ((MineFragment) f).reflash();
        }

        if(mCurFragment!=null)
            ft.hide(mCurFragment);

        ft.show(f);

        // commit schedules the transaction, and the fragment manager carries it out later on the
        // main thread.
        ft.commit();

        // Remembered so the next tab change can hide it.
        mCurFragment = f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning result, whatever its codes, calls reflash on an existing MineFragment as
        // long as a session is saved.
        String session = Preferences.getInstance().getSession();
        if(session != null && !session.equals(""))
        {
            Fragment f = getSupportFragmentManager().findFragmentByTag(MINE_FRAGMENT_TAG);
            if(f!=null && f instanceof MineFragment){
                ((MineFragment) f).reflash();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush is told of each resume of this activity, and onPause below reports each pause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
