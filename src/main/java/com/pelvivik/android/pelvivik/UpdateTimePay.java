package com.pelvivik.android.pelvivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** The payment screen for the contact passed as the "number" extra; it shows that number. */
public class UpdateTimePay extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("number"));
    }
}
