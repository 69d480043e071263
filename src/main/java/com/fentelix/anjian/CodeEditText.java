package com.fentelix.anjian;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor with a line-number gutter. Highlighting is redone over the whole text on every change.
 */
public class CodeEditText extends AppCompatEditText {
    private final int PADDING_TOP=20;
    private final int COLOR_TEXT=Color.GRAY;
    private boolean showLineNumber;
    private Paint lineNumPaint;
    private Paint line;
    private ArrayList<Integer> doubleByteLine=new ArrayList<Integer>();// 记录双字节的行号
    private int scrollX=0;// 以便视窗左右移动时保持住行号视窗

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lines never wrap, so each script line is exactly one visual line. The gutter numbers and
        // doubleByteLine indexes depend on this.
        this.setHorizontallyScrolling(true); // 打破自动换行
        this.setFocusable(true);
        line=new Paint();
        lineNumPaint=new Paint();
        line.setColor(COLOR_TEXT);
        line.setStrokeWidth(1);
        // A left padding of 140 leaves room for the 120px gutter. setShowLineNumber must use the
        // same value.
        this.setPadding(140,PADDING_TOP,20,20);
        this.setGravity(Gravity.TOP);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setCodeStyle();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (showLineNumber){
            if (Objects.requireNonNull(getText()).toString().length()!=0){
                lineNumPaint.setColor(COLOR_TEXT);
                lineNumPaint.setTextSize(40);
                int baseline = getBaseline();
                int li=0;
                for (int i=0;i<getLineCount();i++){
                    // Offset by scrollX so the numbers stay in place when the text scrolls
                    // sideways.
                    canvas.drawText(String.valueOf(i+1),14+scrollX, baseline, lineNumPaint);
                    canvas.save();
                    baseline += getLineHeight();
                    // Lines holding characters outside 0x00-0xff draw 1px taller, so the baseline
                    // is nudged to stay aligned.
                    li = doubleByteLine.indexOf(i);
                    if (li > -1) {
                        baseline++;
                    }

                }
            }
            int lineH=getLineHeight();
            int lineC=getLineCount();
            line.setColor(0x07ffffff);
            // Extends by lineH*lineC so the gutter still covers the area after vertical scrolling.
            canvas.drawRect(scrollX,0,scrollX+120,getHeight()+lineH*lineC,line);
            line.setColor(COLOR_TEXT);
            canvas.drawLine(scrollX+120,1,scrollX+120,getHeight()+lineH*lineC-2,line);
            canvas.save();
            canvas.restore();
        }
    }

    public void setShowLineNumber(boolean yes){
        showLineNumber=yes;
        if (yes) {
            this.setPadding(140, PADDING_TOP, 20, 20);
        }
        else{
            this.setPadding(20, PADDING_TOP, 20, 20);
        }
    }

    // 设置只读属性 true:只读 false:可编辑
    public void setReadOnly(Activity activity, boolean yes){
        setCursorVisible(!yes); // 光标是否显示
        setFocusable(!yes);  // 直接使第一次使用键盘的失效
        setFocusableInTouchMode(!yes);
        clearFocus();
        //收起键盘
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View vv = activity.getWindow().peekDecorView();
        if (vv != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        }
    }

    // 此时的x为键入字符串视窗的左上角点的横坐标位置
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Stored before super so the next onDraw places the gutter at the new offset.
        scrollX = l;
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setCodeStyle(){
        Editable s=this.getEditableText();
        // The spans of the last pass are removed first, so edited text keeps no stale colour.
        for (ForegroundColorSpan old : s.getSpans(0, s.length(), ForegroundColorSpan.class)) s.removeSpan(old);
        // Offsets found in this lowercased copy are applied to s, which relies on lowercasing
        // keeping the length.
        String code=s.toString().toLowerCase();
        if (showLineNumber){
            doubleByteLine.clear();
            String[] lines=code.split("\n");
            Pattern pat_doubleByte=Pattern.compile("[^\\x00-\\xff]");
            int idx=0;
            for (String lineText:lines){
                Matcher matcher=pat_doubleByte.matcher(lineText);
                if (matcher.find()) {
                    doubleByteLine.add(idx);
                }
                idx++;
            }
        }

        // Same-length swap, so an escaped quote is not taken as a string delimiter and offsets
        // still line up.
        code=code.replace("\\\"","\\'");
        BoerScriptCommand bsCmd=new BoerScriptCommand();
        long start = System.currentTimeMillis();
        for (BoerScriptCommand.Command c:bsCmd.list){
            String cc=c.name.toLowerCase();
            int id=R.color.colorCodeCmd;
            // Type 0 names need a trailing space, so "tap " does not match inside "tapbyid".
            if (c.type==0){
                cc+=" ";
            }
            else if (c.type==1){
                id=R.color.colorCodeCmd2;
            }
            // colorCodeCmd
            int idx=code.indexOf(cc);
            int len = cc.length();
            while (idx > -1) {
                ForegroundColorSpan span = new ForegroundColorSpan(getContext().getColor(id));
                s.setSpan(span, idx, idx+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Matching also hits the name inside longer words; each search resumes after the
                // previous match.
                idx = code.indexOf(cc, idx + len);
            }
        }

        for (String cc:BoerScriptCommand.constArr){// 对常量进行颜色处理
            cc=cc.toLowerCase();
            int idx=code.indexOf(cc);
            int len = cc.length();
            while (idx > -1) {
                ForegroundColorSpan span = new ForegroundColorSpan(getContext().getColor(R.color.colorCodeConst));
                s.setSpan(span, idx, idx+len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                idx = code.indexOf(cc, idx + len);
            }
        }

        // 数字常量设置颜色
        Pattern pat_num= Pattern.compile("(\\d*\\.?\\d*)");//匹配数字正则表达式
        Matcher matcher=pat_num.matcher(code);
        while(matcher.find())
        {
            ForegroundColorSpan span = new ForegroundColorSpan(getContext().getColor(R.color.colorCodeNumber));
            s.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // 注释设置颜色
        int idx=code.indexOf("//");
        while (idx>-1){
            // A comment on the last line with no newline after it runs to the end of the text.
            int end=code.indexOf("\n",idx+2);
            if (end <=idx) {
                end=code.length();
            }
            ForegroundColorSpan span = new ForegroundColorSpan(getContext().getColor(R.color.colorCodeNotes));
            s.setSpan(span, idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            idx = code.indexOf("//", end + 1);
        }

        // 文本字符串设置颜色
        idx=code.indexOf("\"");
        while (idx>-1){
            // Quotes are paired in order of appearance; an unpaired last quote ends the loop.
            int end=code.indexOf("\"",idx+1);
            if (end <=idx) {
                break;
            }
            ForegroundColorSpan span = new ForegroundColorSpan(getContext().getColor(R.color.colorCodeString));
            // end+1 includes the closing quote in the span.
            s.setSpan(span, idx, end+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            idx = code.indexOf("\"", end + 1);
        }

        long end = System.currentTimeMillis();
        Log.e("用时",(end-start)+"ms");
    }
}
