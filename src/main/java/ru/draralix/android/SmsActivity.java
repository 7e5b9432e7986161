/*
 * When the send button is pressed, splits the entered text into phone numbers and asks the player
 * service to add space for them. On success, the codes returned are paired with the numbers, the
 * service is asked to send the messages, and the screen closes. On failure a toast appears and the
 * screen stays open.
 */
package ru.draralix.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.draralix.api.UserUtils;

/**
 * Invites friends by SMS for extra cloud space: the numbers entered (one per line or comma
 * separated) go to the server through the player service; the invitation codes it returns are
 * texted to them.
 */
public class SmsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout._new_sms);
		final EditText editPhones = (EditText) findViewById(R.id.editPhones);
		Button btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ArrayList<String> phoneNumbers = new ArrayList<String>();
				// numbers are split by commas, semicolons and new lines: a number may hold spaces
				for (String number : editPhones.getText().toString().split("[,;\\r\\n]+")) {
					// Pieces that are empty or only spaces are dropped. For example, ";a, b"
					// splits into "", "a" and " b", which leaves "a" and "b".
					if (!TextUtils.isEmpty(number.trim()))
						phoneNumbers.add(number.trim());
				}
				PlayerService playerService = PlayerService.getSharedService();
				// Nothing is requested when no number remains or no shared service exists, so the
				// click then has no visible effect.
				if (phoneNumbers.isEmpty() || playerService == null)
					return;
				playerService.requestAddSpaceSms(phoneNumbers, new UserUtils.OnAddSpaceSms() {
					@Override
					public void spaceAdded(JSONObject space) {
						// the server hands out one invitation code per number, in their order
						ArrayList<String> codes = new ArrayList<String>();
						JSONArray given = space.optJSONArray("codes");
						for (int i = 0; given != null && i < given.length(); i++)
							codes.add(given.optString(i));
						// Messages go out only when there are exactly as many codes as numbers. On
						// a mismatch none are sent, yet the screen still closes.
						if (codes.size() == phoneNumbers.size())
							PlayerService.getSharedService().requestSendSmsMessages(phoneNumbers, codes);
						finish();
					}

					@Override
					public void failedToAddSpace() {
						// The screen stays open, so the same numbers can be sent again.
						Toast.makeText(SmsActivity.this, R.string.j__dialog__error, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
}
