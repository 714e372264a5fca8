/*
 * Shows the invite guide layout; its back button closes the screen, and nothing else is set up.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.peltezo.app.R;

public class InviteGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_guide);

        findViewById(R.id.invite_guide_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }
}
