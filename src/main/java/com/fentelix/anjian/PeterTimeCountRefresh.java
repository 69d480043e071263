/*
 * Runs a countdown on a TextView used as a button. Each tick greys the button out, makes it
 * unclickable and shows the seconds left. On finish it restores the label, the white text and
 * clickability. Callers start it with start() and cancel it themselves.
 */
package com.fentelix.anjian;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.text.DecimalFormat;

public class PeterTimeCountRefresh extends CountDownTimer {
    private TextView button; //按钮
    private long millisUntilFinished; //剩余的毫秒数

    //构造方法   长度和间隔    对象
    public PeterTimeCountRefresh(long millisInFuture, long countDownInterval,TextView button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    //在间隔时间内会自动调用该方法  每隔 countDownInterval 毫秒会回调一次onTick()
    @Override
    public void onTick(long millisUntilFinished) {
        this.millisUntilFinished =  millisUntilFinished;
        button.setTextColor(Color.parseColor("#dddddd"));
        button.setClickable(false);
        button.setTextSize(11.5f);
        // Taking the value modulo 60000 and then dividing by 1000 as an integer gives whole
        // seconds within the minute, so 45200 ms shows 45s.
        DecimalFormat df = new DecimalFormat("##.##");
        //显示剩余的秒数
        button.setText(df.format(millisUntilFinished%60000/1000) + "s");
    }

    //倒计时完成后自动调用该方法
    @Override
    public void onFinish() {
        //重新给Button设置文字
        button.setText("获取验证码");
        button.setEnabled(true);  //设置可点击
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setClickable(true);

    }
}
