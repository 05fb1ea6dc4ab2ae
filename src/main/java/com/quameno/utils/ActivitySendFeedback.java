/*
 * A feedback form with a title, a body, a Bug/Suggestion type spinner and a "requires response"
 * checkbox; its email field is hidden. On send, it builds a plain-text ACTION_SEND intent with a
 * fixed recipient, a subject made from the app name, type and title, and a body prefixed with the
 * response flag. The intent goes out through a chooser, and a toast is shown if no app can handle
 * it. The Up button closes the screen.
 */
package com.quameno.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quameno.R;

import java.util.ArrayList;

public class ActivitySendFeedback extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();

        super.onCreate(savedInstanceState);

        setupActionBar();
        setContentView(R.layout.activity_sendfeedback);

        final EditText       etFeedbackTitle      = (EditText)findViewById(R.id.editText_Feedback_Title);
        EditText       etFeedbackEmail      = (EditText)findViewById(R.id.editText_Feedback_Email);
        // Hidden and never read; the recipient is fixed in the send intent instead.
        etFeedbackEmail.setVisibility(View.GONE);
        final EditText       etFeedbackBody       = (EditText)findViewById(R.id.editText_Feedback_Body);
        final Spinner        sFeedbackType        = (Spinner) findViewById(R.id.spinner_Feedback_Type);
        final CheckBox       cbFeedbackResponse   = (CheckBox) findViewById(R.id.checkBox_Feedback_Response);
        Button       bSendFeedback        = (Button)findViewById(R.id.button_Feedback_Send);

        // Spinner order: Bug at position 0, Suggestion at position 1. The selected text goes
        // straight into the subject.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("Bug");
        spinnerArray.add("Suggestion");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sFeedbackType.setAdapter(spinnerArrayAdapter);

        // Read once at creation and captured by the click listener.
        final String AppName = getResources().getString(R.string.app_name);

        bSendFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The fields are read at click time, so the intent reflects whatever the user has
                // typed by then.
                final String TitleText = etFeedbackTitle.getText().toString();
                final String DescText = etFeedbackBody.getText().toString();
                final String type = sFeedbackType.getSelectedItem().toString();

                String YesNo = "No";
                if(cbFeedbackResponse.isChecked())
                    YesNo = "Yes";

                Intent feedback = new Intent(Intent.ACTION_SEND);
                feedback.setType("text/plain");
                feedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                // For example, app name "Notes", type "Bug" and title "Crash on save" give the
                // subject "(Notes - Bug) Crash on save".
                feedback.putExtra(Intent.EXTRA_SUBJECT, String.format("(%s - %s) %s", AppName, type, TitleText));
                // For example, with the box checked: "Requires Response: Yes", a blank line, then
                // the body text.
                feedback.putExtra(Intent.EXTRA_TEXT, "Requires Response: " + YesNo + "\n\n" + DescText);

                try
                {
                    // The chooser lets the user pick a sending app; if nothing can handle the
                    // intent, ActivityNotFoundException leads to the toast below.
                    startActivity(Intent.createChooser(feedback, "Send mail..."));
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(ActivitySendFeedback.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The Up arrow enabled in setupActionBar just finishes this screen.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
