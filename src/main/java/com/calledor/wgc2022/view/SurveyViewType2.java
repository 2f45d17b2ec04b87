/*
 * Shows a free-text survey question. init inflates the layout and sets the input hint from a
 * localized string resource. setQuestion fills the label, and getAnswer reads back whatever the
 * user typed.
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.util.LangUtil;

public class SurveyViewType2 extends LinearLayout {

    private TextView mTxtQuestion = null;
    private EditText mEdtContent = null;


    public SurveyViewType2(Context context) {
        super(context);
        init();
    }

    public SurveyViewType2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SurveyViewType2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        inflate(getContext(), R.layout.item_survey_type2, this);
        mTxtQuestion = (TextView) findViewById(R.id.txtQuestion);
        mEdtContent = (EditText) findViewById(R.id.edtContent);
        mEdtContent.setHint(LangUtil.getStringFromRes(getContext(),R.string.hint_input));
    }


    public void setQuestion(String s_question) {
        mTxtQuestion.setText(s_question);
    }

    /**
     * Returns the current contents of the edit field, which is an empty string if nothing was
     * entered.
     */
    public String getAnswer() {
        return mEdtContent.getText().toString();
    }

}
