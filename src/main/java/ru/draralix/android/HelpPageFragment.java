/*
 * Builds one page of a help slideshow. The integer "position" in the fragment's arguments picks
 * one of seven scroll layouts. Only the last page, position 6, wires its continue button back to
 * the hosting activity.
 */
package ru.draralix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class HelpPageFragment extends Fragment {

	public static HelpPageFragment newInstance() {
		HelpPageFragment fragment = new HelpPageFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ScrollView view = null;
		Bundle args = getArguments();
		// Without an arguments bundle no layout is inflated and null is returned. A missing
		// "position" key reads as 0, the first page, and any value outside 0 to 6 also falls back
		// to the first page's layout.
		if (args != null) {
			int position = args.getInt("position");
			switch (position) {
			case 0:
				view = (ScrollView) inflater.inflate(R.layout._new_help_1_5, container, false);
				break;
			case 1:
				view = (ScrollView) inflater.inflate(R.layout._new_help_2, container, false);
				break;
			case 2:
				view = (ScrollView) inflater.inflate(R.layout._new_help_3, container, false);
				break;
			case 3:
				view = (ScrollView) inflater.inflate(R.layout._new_help_4, container, false);
				break;
			case 4:
				view = (ScrollView) inflater.inflate(R.layout._new_help_5, container, false);
				break;
			case 5:
				view = (ScrollView) inflater.inflate(R.layout._new_help_6, container, false);
				break;
			case 6:
				view = (ScrollView) inflater.inflate(R.layout._new_help_7, container, false);
				RelativeLayout btnContinue = (RelativeLayout) view.findViewById(R.id.btnContinue);
				// The lookup is null-checked, so a last-page layout without btnContinue still
				// inflates without a listener.
				if (btnContinue != null) {
					btnContinue.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The cast requires the host to be a HelpActivity; any other host
							// throws ClassCastException on click.
							HelpActivity activity = (HelpActivity) getActivity();
							activity.continueToApplication();
						}
					});
				}
				break;
			default:
				view = (ScrollView) inflater.inflate(R.layout._new_help_1_5, container, false);
				break;
			}
		}
		return view;
	}
}
