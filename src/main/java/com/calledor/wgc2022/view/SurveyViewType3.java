/*
 * Shows a five-point rating question as buttons labeled 1 to 5. setQuestion sets the label and
 * builds the buttons in the content container, with left, center and right backgrounds and 1-pixel
 * dividers between neighbors. Tapping a button selects it alone. mViewList holds the buttons in
 * order, so getAnswer turns the selected position into a score.
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.util.ImageUtil;

import java.util.ArrayList;

public class SurveyViewType3 extends LinearLayout {

    private TextView mTxtQuestion = null;
    private TextView mTxtHint = null;
    private LinearLayout mBaseContent = null;
    private int TAB_HEIGHT = 0;

    private ArrayList<View> mViewList = null;


    public SurveyViewType3(Context context) {
        super(context);
        init();
    }

    public SurveyViewType3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SurveyViewType3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mViewList = new ArrayList<>();

        // Converts 40 dp to pixels once; the same height is used for both buttons and dividers so
        // they line up.
        TAB_HEIGHT = (int) ImageUtil.dipToPixel(getContext(), 40);

        inflate(getContext(), R.layout.item_survey_type3, this);
        mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);

        mBaseContent = (LinearLayout) findViewById(R.id.baseContent);
    }


    public void setQuestion(String s_question, String s_hint) {
        mTxtQuestion.setText(s_question);

        // The option count is fixed at five regardless of input, and the labels are index + 1, so
        // "1" through "5".
        for (int index = 0; index < 5; ++index) {
            View view = addOption(String.valueOf(index + 1), index);
            mViewList.add(view);
            // Index 0 gets the left background, index 4 the right one, and indexes 1 to 3 the
            // center one.
            if (index == 0) {
                view.setBackgroundResource(R.drawable.s_bg_step_left);
            } else if (index == 4) {
                view.setBackgroundResource(R.drawable.s_bg_step_right);
            } else {
                view.setBackgroundResource(R.drawable.s_bg_step_center);
            }
        }
        // Each listener captures its own final copy of the index, so a tap selects exactly that
        // button.
        for (int idx = 0; idx < mViewList.size(); ++idx) {
            final int id = idx;
            mViewList.get(idx).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOptionOn(id);
                }
            });
        }
    }

    /**
     * Each button gets the same weight of 1, while dividers get a fixed 1-pixel width with no
     * weight. Dividers are inserted before every button after the first, giving four in total.
     */
    private View addOption(String s_title, int index) {
        LinearLayout layout_option = (LinearLayout) inflate(getContext(), R.layout.row_survey_type3, null);
        LayoutParams params_o = new LayoutParams(LayoutParams.MATCH_PARENT,TAB_HEIGHT);
        params_o.weight = 1;
        if(index>0){
            LayoutParams params_line = new LayoutParams(1, TAB_HEIGHT);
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
     * Only sel_id keeps the selected state and every other button is cleared, so getAnswer sees a
     * single selection.
     */
    private void setOptionOn(int sel_id){
        for(int idx = 0;idx<mViewList.size();++idx){
            mViewList.get(idx).setSelected(idx==sel_id);
        }
    }
    // Returns the selected score (1-5), or 0 if nothing is selected
    public int getAnswer(){
        for(int idx = 0;idx<mViewList.size();++idx){
            if(mViewList.get(idx).isSelected())
                return idx+1;
        }
        return 0;
    }


}
