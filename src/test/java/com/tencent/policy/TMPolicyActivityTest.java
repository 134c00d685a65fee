/*
 * Checks the policy screen under Robolectric. The policy text is rendered from HTML into clickable
 * spans, and clicking a span starts a VIEW intent for its URL. The layout's visibility setter must
 * reach the view. Each button finishes the activity, with RESULT_OK for confirm and
 * RESULT_CANCELED for refuse, so each button is tested on its own activity instance.
 */
package com.tencent.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.TORVOZO.AppHost;
import com.TORVOZO.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TMPolicyActivityTest extends AppHost {
    @Test
    public void showsThePolicyAndAnswersConfirmOrReject() {
        ActivityController<TMPolicyActivity> shown = Robolectric.buildActivity(TMPolicyActivity.class).setup();
        TMPolicyActivity policy = shown.get();
        TextView text = policy.findViewById(R.id.policyInfo);
        assertTrue(text.getText().toString().contains("Privacy Policy"));
        // No raw anchor tag may remain, which shows the markup was parsed into spans rather than
        // shown as literal text.
        assertFalse(text.getText().toString().contains("<a"));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Takes the first URLSpan; the indexing throws if the text carries no link, so at least
        // one link is required.
        URLSpan link = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0];
        link.onClick(text);
        Intent opened = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link.getURL(), opened.getDataString());

        // The policy text view's direct parent must be a TMPolicyLayout, or this cast fails the
        // test.
        TMPolicyLayout layout = (TMPolicyLayout) text.getParent();
        layout.setLayoutVisibility(View.GONE);
        assertEquals(View.GONE, layout.getVisibility());

        policy.findViewById(R.id.confirmPolicyBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        assertTrue(policy.isFinishing());
        shown.destroy();

        // A second activity is built because the first is already finishing after the confirm
        // click.
        policy = Robolectric.buildActivity(TMPolicyActivity.class).setup().get();
        policy.findViewById(R.id.refusePolicyBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).getResultCode());
        assertTrue(policy.isFinishing());
    }
}
