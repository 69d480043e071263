/*
 * Agreement screen that loads a page from Util.URL_HOME into a WebView and lets the user accept or
 * decline. The quest extra picks the mode: 1 shows a single confirm button, and any other value
 * shows agree and cancel, which finish with RESULT_OK or RESULT_CANCELED. If the main page fails
 * to load, the WebView is hidden and the fallback layout is shown. mHandler holds a text path that
 * shows result as HTML when it is long enough and a bundled agreement string otherwise.
 */
package com.fentelix.anjian;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UseAgreementActivity extends AppCompatActivity {

    String result ;
    LinearLayout layout;
    WebView web;
    ProgressDialog pd;
    TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_agreement);

        Button btn_ok = findViewById(R.id.agreement_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        Button btn_cancel = findViewById(R.id.agreement_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Intent intent = getIntent();
        // A missing extra reads as 0, so the default is the agree/cancel mode.
        int quest = intent.getIntExtra("quest",0);
        if(quest == 1){
            btn_cancel.setVisibility(View.GONE);
            btn_ok.setText("确定");
        }else{
            btn_cancel.setVisibility(View.VISIBLE);
            btn_ok.setText("同意");
        }

        layout = findViewById(R.id.ua_layout);

        web = findViewById(R.id.ua_webView);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false lets the WebView load links itself instead of handing them to
                // another app.
                return false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int code = errorResponse.getStatusCode();
                Log.e("HTTPCODE1",code+"");
                // Only main-frame failures switch to the fallback, so an error on an image or
                // script leaves the page visible.
                if(code != 200 && request.isForMainFrame()){
                    layout.setVisibility(View.VISIBLE);
                    web.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int code = error.getErrorCode();
                Log.e("HTTPCODE2",code+"");
                // Unlike the HTTP-status callback, this one switches to the fallback for any
                // main-frame error, whatever its error code.
                if(request.isForMainFrame()){
                    layout.setVisibility(View.VISIBLE);
                    web.setVisibility(View.GONE);
                }
            }
        });

        // Adding the current time in milliseconds as the t parameter makes each URL different, so
        // a cached copy is not reused.
        web.loadUrl(Util.URL_HOME+"/app_yszc.php?t="+System.currentTimeMillis());
    }

    //258 显示进度条  259 关闭进度条
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 259: {
                    pd.dismiss();
                    // Text shorter than 1024 characters, for example a 1023-character reply, falls
                    // back to the bundled app_agreement string, as does null or an empty string.
                    if(result != null && !result.equals("") && result.length()>=1024) {
                        tv.setText(Html.fromHtml(result));
                    }
                    else {
                        tv.setText(R.string.app_agreement);
                    }
                }
                break;
                case 258:
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    pd.show();
            }
        }
    };
}
