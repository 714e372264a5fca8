package com.peltezo.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Static user agreement screen whose only action is the back button, which finishes it.
 */
public class UserAgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);

        findViewById(R.id.user_agreement_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
