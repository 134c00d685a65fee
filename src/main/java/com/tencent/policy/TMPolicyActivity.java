/*
 * Consent screen launched for a result: it builds a TMPolicyLayout, fills it with the HTML of the
 * string resource found by the name tm_policy_content, and reports the player's choice as the
 * activity result before closing.
 */
package com.tencent.policy;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the policy text for consent: confirm answers RESULT_OK, reject RESULT_CANCELED.
 */
public class TMPolicyActivity extends Activity implements TMPolicyLayout.OnClickListener {
    private TMPolicyLayout mPolicyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPolicyLayout = new TMPolicyLayout(this);
        mPolicyLayout.setOnClickListener(this);
        mPolicyLayout.setPolicyContentWithHtml(getString(TMPolicyResourceUtil.getStringId(this, "tm_policy_content")));
        setContentView(mPolicyLayout);
    }

    @Override
    public void onRejectBtnClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfirmBtnClick() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The layout is released before the activity's own teardown.
        mPolicyLayout.onDestroy();
        super.onDestroy();
    }
}
