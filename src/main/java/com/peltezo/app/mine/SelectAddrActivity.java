/*
 * onCreate reads the city, district, coordinates and type from the Param extras once. It shows the
 * city and district joined with no separator. The OK button runs onSelectOk, which either saves
 * the address on the server and in Preferences or hands it back to the caller. Both branches end
 * with finish.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.model.LocationInfo;

/**
 * Confirms the address that InputAddrActivity found. Type 1 saves it to the profile and to
 * Preferences; type 2 (registration, no session yet) hands it back as the Result* extras.
 */
public class SelectAddrActivity extends Activity {

    private int mType;
    private String mCity;
    private String mDistanct;
    private double mLatitude;
    private double mLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_addr);

        Intent intent = getIntent();
        // A missing type reads as 1, and missing coordinates read as 0.
        mType = intent.getIntExtra("ParamType", 1);
        mCity = intent.getStringExtra("ParamCity");
        mDistanct = intent.getStringExtra("ParamDistanct");
        mLatitude = intent.getDoubleExtra("ParamLatitude", 0);
        mLongitude = intent.getDoubleExtra("ParamLongitude", 0);

        ((TextView) findViewById(R.id.select_addr_text)).setText(mCity + mDistanct);
        findViewById(R.id.select_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectOk();
            }
        });
    }

    private void onSelectOk() {
        // Any value other than 1 takes the return-to-caller branch, not only 2.
        if (mType == 1) {
            LocationInfo info = new LocationInfo();
            info.city = mCity;
            info.area = mDistanct;
            // The coordinates go to the server as strings, e.g. 39.91 becomes "39.91".
            info.latitude = String.valueOf(mLatitude);
            info.longitude = String.valueOf(mLongitude);
            Preferences pref = Preferences.getInstance();
            // On failure nothing is stored, and the screen stays open for a retry.
            if (!HttpRun.modifyProfile(pref.getUserID(), pref.getSession(), info, null, null)) {
                Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Preferences change only after the server has accepted the same values.
            pref.setAddress(mCity + mDistanct);
            pref.setLatitude(info.latitude);
            pref.setLongitude(info.longitude);
            setResult(RESULT_OK);
        } else {
            Intent data = new Intent();
            data.putExtra(InputAddrActivity.RESULT_CITY, mCity);
            data.putExtra(InputAddrActivity.RESULT_AREA, mDistanct);
            // In this branch the coordinates stay doubles.
            data.putExtra(InputAddrActivity.RESULT_LATITUDE, mLatitude);
            data.putExtra(InputAddrActivity.RESULT_LONGITUDE, mLongitude);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
