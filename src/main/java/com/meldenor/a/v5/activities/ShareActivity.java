/*
 * Lets the user share a message through Facebook, Twitter or email. The subject, body and optional
 * question id come from intent extras that onCreate reads once. When the id matches a stored
 * question, each channel uses that question's text for the channel instead of the body. The
 * activity finishes after a successful share, and shows a dialog when a tweet or a Facebook post
 * fails.
 */
package com.meldenor.a.v5.activities;

import android.os.Bundle;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.ShareUtils;
import com.meldenor.a.viewer.R;

public class ShareActivity extends MeldenorV5Activity {

	Question question;
	String subject;
	String body;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		subject = getIntent().getStringExtra(Constants.msgSubject);
		body = getIntent().getStringExtra(Constants.msgBody);
		String questionId = getIntent().getStringExtra(Constants.msgQuestionId);
		// Without a question id, question stays null and every channel falls back to the body
		// extra.
		if (questionId != null)
			question = Question.getByKey(myapp().getHelper(), questionId);

		findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onFacebook();
			}
		});
		findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// sendTweet's boolean result decides whether the activity closes or shows the
				// tweeting error.
				if (ShareUtils.sendTweet(ShareActivity.this, question != null ? question.getTweetText(ShareActivity.this) : body))
					finish();
				else
					showOKDialog(getString(R.string.errorTweeting));
			}
		});
		findViewById(R.id.btnEmail).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If sendEmail returns false, the activity stays open and shows no message.
				if (sendEmail(null, subject, question != null ? question.getEmailText(ShareActivity.this) : body))
					finish();
			}
		});
	}

	private void onFacebook() {
		Bundle params = new Bundle();
		params.putString("message", question != null ? question.getFacebookText(this) : body);
		getFacebook().dialog(this, "stream.publish", params, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				finish();
			}
			public void onFacebookError(FacebookError e) {
				showOKDialog(getString(R.string.genericErrorMessage));
			}
			public void onError(DialogError e) {
				showOKDialog(getString(R.string.genericErrorMessage));
			}
			// Cancelling leaves the activity open without a dialog.
			public void onCancel() {
			}
		});
	}
}
