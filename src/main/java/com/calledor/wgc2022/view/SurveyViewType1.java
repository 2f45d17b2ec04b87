/*
 * Builds a single-choice survey question from a label and a JSON array of option strings.
 * setQuestion adds one tappable row per entry into the inflated content container, with 1-pixel
 * gray dividers between rows and top, center or foot backgrounds by position. Tapping a row makes
 * it the only selected row. mViewList keeps the rows in entry order, so getAnswer reports a
 * selection as an index (or -1), and getAnswer2 reports it as the row's text (or an empty string).
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.common.InterfaceSet;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class SurveyViewType1 extends LinearLayout {

    private TextView mTxtQuestion = null;
    private LinearLayout mBaseContent = null;

    private int[] mDeviceSize = null;
    private int TAB_MARGIN = 5;
    private int TAB_WIDTH = 0;

    private ColorStateList mTabColorList = null;

    private InterfaceSet.OnClickJsonListener mOnClickJsonListener = null;
    private int mSelcetTabIdx = 0;

    /**
     * Holds only the option rows, not the dividers, so a row's position here equals its index in
     * the JSON array.
     */
    private ArrayList<View> mViewList = null;


    public SurveyViewType1(Context context) {
        super(context);
        init();
    }

    public SurveyViewType1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SurveyViewType1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    //초기화 함수
    private void init() {
        mViewList = new ArrayList<>();

        mDeviceSize = ImageUtil.getDisplaySize(getContext());
        TAB_MARGIN=(int)ImageUtil.dipToPixel(getContext(), 3);

        // For example, if the first display-size element is 1080 and TAB_MARGIN is 9 pixels, this
        // gives (1080 - 54) / 3 = 342.
        TAB_WIDTH = (mDeviceSize[0] - (TAB_MARGIN * 6)) / 3;

        // Rows are matched in order, so a pressed or selected state takes white before the last
        // row's light gray applies.
        int states[][] = {{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {0}};
        int colors[] = {Color.WHITE, Color.WHITE, Color.rgb(200, 200, 200)};
        ColorStateList colorList = new ColorStateList(states, colors);

        mTabColorList = colorList;

        // Passing this as the root attaches the layout's views to this view, and the findViewById
        // calls below must run after it.
        inflate(getContext(), R.layout.item_survey_type1, this);
        mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);
        mBaseContent = (LinearLayout) findViewById(R.id.baseContent);
    }



    /**
     * Each call appends rows to mBaseContent and mViewList, and no options are added when
     * ja_question is null.
     */
    public void setQuestion(String s_question, JSONArray ja_question) {
        mTxtQuestion.setText(s_question);

        if(ja_question != null) {
            Log.i("객관식 질문이 내용있을경우","");
            // A lone entry is both first and last, so it gets the center background; with three
            // entries the backgrounds are top, center, foot, and with two they are top, foot.
            if(ja_question.length() == 1){
                View view = addOption(JSONUtil.getString(ja_question, 0), 0);
                mViewList.add(view);
                view.setBackgroundResource(R.drawable.s_bg_survey_center);
            }else {
                for (int index = 0; index < ja_question.length(); ++index) {
                    View view = addOption(JSONUtil.getString(ja_question, index), index);
                    mViewList.add(view);
                    if (index == 0) {
                        view.setBackgroundResource(R.drawable.s_bg_survey_top);
                    } else if (index == ja_question.length() - 1) {
                        view.setBackgroundResource(R.drawable.s_bg_survey_foot);
                    } else {
                        view.setBackgroundResource(R.drawable.s_bg_survey_center);
                    }
                }
            }
            for (int idx = 0; idx < mViewList.size(); ++idx) {
                // Copying idx into a final local lets each listener capture its own row index.
                final int id = idx;
                mViewList.get(idx).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOptionOn(id);
                    }
                });
            }
        }else{
            Log.i("객관식질문 항목이 null인 경우","");
        }
    }

    /**
     * The row is inflated with no parent, so its layout params are supplied here. Every row after
     * the first is preceded by a divider, so n options produce n - 1 dividers.
     */
    private View addOption(String s_title, int index) {
        LinearLayout layout_option = (LinearLayout) inflate(getContext(), R.layout.row_survey_type1, null);
        LayoutParams params_o = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        if(index>0){
            LayoutParams params_line = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            View line = new View(getContext());
            line.setBackgroundColor(Color.rgb(128, 128, 128));
            mBaseContent.addView(line, params_line);
        }
        mBaseContent.addView(layout_option, params_o);
        setOption(layout_option, s_title);
        return layout_option;
    }
    private void setOption(LinearLayout layout_opt, String s_title){
        TextView txtTitle=(TextView)layout_opt.findViewById(R.id.txtTitle);
        txtTitle.setText(s_title);
    }
    /**
     * Sets the selected state only on sel_id and clears it on every other row, so at most one row
     * is selected at a time.
     */
    private void setOptionOn(int sel_id){
        for(int idx = 0;idx<mViewList.size();++idx){
            mViewList.get(idx).setSelected(idx==sel_id);
        }
    }
    /**
     * Returns the first selected row's index, or -1 before any tap or when there are no options.
     */
    public int getAnswer(){
        for(int idx = 0;idx<mViewList.size();++idx){
            if(mViewList.get(idx).isSelected())
                return idx;
        }
        return -1;
    }
    /**
     * Reads the text shown in the selected row's title view rather than from the JSON array, and
     * returns "" when nothing is selected.
     */
    public String getAnswer2(){
        for(int idx = 0;idx<mViewList.size();++idx){
            if(mViewList.get(idx).isSelected()){
                TextView txtTitle=(TextView)mViewList.get(idx).findViewById(R.id.txtTitle);
                return txtTitle.getText().toString();
            }
        }
        return "";
    }

}
