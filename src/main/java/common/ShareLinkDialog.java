/*
 * A dialog that shows a string resource's text above two buttons: clear, which the caller gives
 * its listener, and close, which cancels the dialog. The views are built in the constructor so the
 * caller can reach clearButton before showing the dialog; onCreate removes the title and attaches
 * them.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.R;

/** Shows a text about the shared links, with a clear button for the caller and a close button. */
public class ShareLinkDialog extends Dialog {

	/**
	 * Gets no listener here, so a click does nothing until the caller sets one, and it does not
	 * close the dialog by itself.
	 */
	public final Button clearButton;

	private final LinearLayout content;

	public ShareLinkDialog(Context context, int textId) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(24, 24, 24, 24);
		TextView text = new TextView(context);
		text.setText(textId);
		content.addView(text);
		clearButton = new Button(context);
		clearButton.setText(R.string.dialog_clear);
		content.addView(clearButton);
		Button closeButton = new Button(context);
		closeButton.setText(R.string.dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel rather than dismiss, so a cancel listener runs as well as any dismiss
				// listener.
				cancel();
			}
		});
		content.addView(closeButton);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
	}
}
