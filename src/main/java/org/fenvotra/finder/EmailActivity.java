package org.fenvotra.finder;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import groovy.json.JsonOutput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a message to a center, or to one of its people. The intent carries "center_id" and
 * "center_name", and optionally "person_id" and "person_name". The message is posted to the
 * server as JSON; the screen closes once the server has answered.
 */
public class EmailActivity extends AppCompatActivity {
	static final String MESSAGES_PATH = "/api/messages";

	private String centerId;
	private String personId;
	private EditText emailView;
	private EditText messageView;
	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

		centerId = getIntent().getStringExtra("center_id");
		String centerName = getIntent().getStringExtra("center_name");
		personId = getIntent().getStringExtra("person_id");
		String personName = getIntent().getStringExtra("person_name");

		// A person is addressed as "person_name, center_name"; otherwise the center alone.
		String recipient = centerName != null ? centerName : "";
		if(personName != null && !personName.isEmpty()) {
			recipient = recipient.isEmpty() ? personName : personName + ", " + recipient;
		}
		((TextView)findViewById(R.id.email_recipient)).setText(getString(R.string.email_to_fmt, recipient));

		emailView = (EditText)findViewById(R.id.email_address);
		messageView = (EditText)findViewById(R.id.email_message);
		sendButton = (Button)findViewById(R.id.email_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * Refuses an empty (or blank) address or message with a notice; otherwise posts
	 * {"CenterId", "PersonId" (only when a person was given), "Email", "Message"}. The button stays
	 * disabled while the post runs, so a message is not sent twice.
	 */
	void send() {
		String email = emailView.getText().toString().trim();
		String message = messageView.getText().toString();

		if(email.isEmpty() || message.trim().isEmpty()) {
			Toast.makeText(this, R.string.email_fields_required, Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String, Object> data = new LinkedHashMap<>();
		data.put("CenterId", centerId);
		if(personId != null && !personId.isEmpty()) {
			data.put("PersonId", personId);
		}
		data.put("Email", email);
		data.put("Message", message);

		sendButton.setEnabled(false);
		new SendMessageTask().execute(JsonOutput.toJson(data));
	}

	private class SendMessageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return RemoteAPI.post(MESSAGES_PATH, params[0]);
		}

		@Override
		protected void onPostExecute(String reply) {
			super.onPostExecute(reply);
			sendResult(reply);
		}
	}

	/**
	 * A reply, whatever its body, means the server took the message; null means it did not.
	 */
	private void sendResult(String reply) {
		if(reply != null) {
			Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, R.string.message_not_sent, Toast.LENGTH_LONG).show();
			sendButton.setEnabled(true);
		}
	}
}
