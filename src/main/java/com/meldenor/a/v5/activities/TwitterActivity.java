/*
 * Opens a screen for posting a status to Twitter, pre-filled from the "message" intent extra. If
 * no Twitter client is available it sends the user to TwitterConnectActivity instead. When the
 * user taps Tweet, the text is posted through twitter.updateStatus in a submitted task. Success
 * shows a toast and closes the screen; a TwitterException redirects to the connect screen.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.viewer.R;

import twitter4j.TwitterException;

public class TwitterActivity extends MeldenorV5Activity {
    
    private String message = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        twitter = getTwitter();
        
        // With no client there is nothing to post with, so the user is routed to connect and this
        // screen closes before any layout is set.
        if (twitter == null) {
            startActivity(new Intent(this, TwitterConnectActivity.class));
            finish();
        }
        else {
            start();
        }
    }
    
    private void start() {
        // Expects the launching intent to carry extras containing "message"; the value only seeds
        // the edit box and can be changed before sending.
        message = getIntent().getExtras().getString("message");
        setContentView(R.layout.twitter_activity);
        
        EditText msg = (EditText) findViewById(R.id.editMessage);
        msg.setText(message);
        
        Button btnTweet = (Button) findViewById(R.id.btnTweet);
        btnTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText msg = (EditText) findViewById(R.id.editMessage);
                final String status = msg.getText().toString();
                // Disabling the button blocks a second post while the first is in flight; it is
                // never re-enabled because both outcomes finish the activity.
                v.setEnabled(false);
                // the request goes over the network: off the UI thread
                submitPriority(new GeneralTask() {
                    public Object run() {
                        try {
                            twitter.updateStatus(status);
                            // View changes and the toast must run on the main thread, so they are
                            // posted back from the task.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    msg.setText("");
                                    
                                    Toast.makeText(TwitterActivity.this, "Posted", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });
                        }
                        catch (TwitterException e) {
                            // Any Twitter API failure is treated as a connection problem and sends
                            // the user to reconnect.
                            startActivity(new Intent(TwitterActivity.this, TwitterConnectActivity.class));
                            finish();
                        }
                        return null;
                    }
                });
            }
        });
    }
}
