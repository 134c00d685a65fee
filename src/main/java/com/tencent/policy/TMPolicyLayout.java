/*
 * Builds a consent panel from a layout found by resource name: a text view for policy text with
 * tappable links, and reject and accept buttons. Button taps go to the nested OnClickListener set
 * by the owner. Text is set either as plain text or as parsed HTML. onDestroy drops every
 * reference, so later setter calls do nothing.
 */
package com.tencent.policy;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TMPolicyLayout extends RelativeLayout {
    /**
     * Cast from the constructor's Context, so this view must be created with an Activity; any
     * other Context makes the cast throw ClassCastException.
     */
    private Activity mContext;
    private RelativeLayout mPolicyLayout;
    private TextView mPolicyContentTV;
    private Button mPolicyRejectBtn;
    private Button mPolicyConfirmBtn;
    private OnClickListener mListener;

    public TMPolicyLayout(Context context) {
        super(context);

        initPolicyLayout(context);
    }

    public TMPolicyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPolicyLayout(context);
    }

    private void initPolicyLayout(Context context) {
        mContext = (Activity)context;
        int layoutID = TMPolicyResourceUtil.getLayoutId(context, "tm_policy_layout");
        // With a non-null root, inflate attaches the children to this view and returns the root,
        // so mPolicyLayout is this view itself and hiding it hides the whole panel.
        mPolicyLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutID, this);

        int policyInfoTVID = TMPolicyResourceUtil.getId(context, "policyInfo");
        mPolicyContentTV = mPolicyLayout.findViewById(policyInfoTVID);
        mPolicyContentTV.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod turns clickability on, so turning it off has to come after that call.
        mPolicyContentTV.setClickable(false);

        int refusePLBtnID = TMPolicyResourceUtil.getId(context, "refusePolicyBtn");
        mPolicyRejectBtn = mPolicyLayout.findViewById(refusePLBtnID);
        mPolicyRejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that happen before a listener is set, or after onDestroy, are ignored.
                if (mListener != null) {
                    Log.d("TMPolicyActivity", "PolicyLayout - Reject Button Click");
                    mListener.onRejectBtnClick();
                }
            }
        });

        int confirmPLBtnID = TMPolicyResourceUtil.getId(context, "confirmPolicyBtn");
        mPolicyConfirmBtn = mPolicyLayout.findViewById(confirmPLBtnID);
        mPolicyConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onConfirmBtnClick();
                }
            }
        });
    }

    /**
     * Clears every field; the null checks in the setters below then turn later calls into no-ops.
     */
    public void onDestroy() {
        mContext = null;
        mListener = null;

        mPolicyLayout = null;
        mPolicyContentTV = null;
        mPolicyRejectBtn = null;
        mPolicyConfirmBtn = null;
    }

    public void setLayoutVisibility(int visibility) {
        if (mPolicyLayout != null) {
            mPolicyLayout.setVisibility(visibility);
        }
    }

    /**
     * Inside this class OnClickListener means the nested interface, so this is an overload of
     * View.setOnClickListener, not an override.
     */
    void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public void setPolicyContent(CharSequence content) {
        if (mPolicyContentTV != null) {
            mPolicyContentTV.setText(content);
        }
    }

    public void setPolicyContentWithHtml(String content) {
        final CharSequence policyContent;

        // Html.fromHtml(String) was superseded in API 24; FROM_HTML_MODE_COMPACT separates block
        // elements with single line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            policyContent = Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT);
        } else {
            policyContent = Html.fromHtml(content);
        }

        setPolicyContent(policyContent);
    }

    public interface OnClickListener {
        void onRejectBtnClick();
        void onConfirmBtnClick();
    }
}
