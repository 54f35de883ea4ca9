/*
 * Shows the feedback screen and wires its button to compose an email. A click builds a mailto
 * SENDTO intent whose address, subject and opening text come from string resources, and it lets
 * the user pick the sending app through a chooser.
 */
package com.alrirel.onepiecewaitingroom.general.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrirel.onepiecewaitingroom.R;

public class FeedbackFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.feedback_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.about_send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI offers the intent only to apps that handle
                // mailto.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",getString(R.string.about_developer_mail), null));
                // The subject joins the feedback label and the app name with a space.
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_feedback) + " " + getString(R.string.app_name));
                email.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_email_start));
                startActivity(Intent.createChooser(email, getString(R.string.about_send_intent_text)));
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }
}
