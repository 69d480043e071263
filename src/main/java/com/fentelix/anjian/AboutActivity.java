package com.fentelix.anjian;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvVer = findViewById(R.id.about_tv_ver);
        // Locale.CHINA fixes how %d is formatted whatever the device locale is, e.g. "Ver 1.2
        // (code 5)".
        tvVer.setText(String.format(Locale.CHINA,"Ver %s (code %d)",Util.getVersion(this),Util.getVersionCode(this)));

    }

    public void onUseAgree(View view){
        Intent i = new Intent(this,UseAgreementActivity.class);
        i.putExtra("quest",1);
        startActivity(i);
    }
}
