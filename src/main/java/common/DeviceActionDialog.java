/*
 * Builds a dialog of four full-width buttons stacked vertically, created in the constructor so
 * callers can attach click listeners before the dialog is shown. Each button is held in two public
 * fields, one descriptive and one positional, that point to the same Button object. The layout is
 * attached as the content in onCreate.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fw.gps.xinmai.yunyeliankong.R;

/**
 * The actions on one device: four buttons, each known by two names. The fourth stays hidden
 * until a caller shows it.
 */
public class DeviceActionDialog extends Dialog {

	public final Button deviceInfoButton;
	public final Button simStatusButton;
	public final Button phoneInfoButton;
	public final Button smsButton;

	public final Button firstButton;
	public final Button secondButton;
	public final Button thirdButton;
	public final Button fourthButton;

	/**
	 * Built in the constructor and held until onCreate attaches it, since Dialog's onCreate runs
	 * only on the first show.
	 */
	private final LinearLayout content;

	public DeviceActionDialog(Context context, int theme) {
		super(context, theme);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// Padding is given in raw pixels, so it looks smaller on denser screens.
		content.setPadding(24, 24, 24, 24);
		// The chained assignment puts the same Button in both fields, so a listener set through
		// either name serves both.
		deviceInfoButton = firstButton = addButton(context, R.string.dialog_device_info);
		simStatusButton = secondButton = addButton(context, R.string.dialog_sim_status);
		phoneInfoButton = thirdButton = addButton(context, R.string.dialog_phone_info);
		smsButton = fourthButton = addButton(context, R.string.dialog_sms);
		// GONE takes no space in the layout; a caller sets it VISIBLE to offer the fourth action.
		fourthButton.setVisibility(View.GONE);
	}

	private Button addButton(Context context, int textId) {
		Button button = new Button(context);
		button.setText(textId);
		content.addView(button, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return button;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The buttons and their listeners are already in place, so the dialog opens with
		// everything the caller set up.
		setContentView(content);
	}
}
