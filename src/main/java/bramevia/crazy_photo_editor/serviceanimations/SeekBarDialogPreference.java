/*
 * A dialog preference that picks a count with a seek bar. The bar's 0 to max-1 maps to counts 1 to
 * max by adding one. The count is saved as an int. It is copied into
 * FaceChangerSettingsActivity.bubblecount1 when the initial value is set, and again when the
 * dialog is confirmed and the listener agrees. Moving the bar only updates the label until OK is
 * pressed.
 */
package bramevia.crazy_photo_editor.serviceanimations;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import bramevia.crazy_photo_editor.FaceChangerSettingsActivity;
import bramevia.crazy_photo_editor.R;

/**
 * Dialog with a seek bar for the number of particles (1 to android:max). The saved count is
 * also put in FaceChangerSettingsActivity.bubblecount1, which the wallpaper reads as its cap.
 */
public class SeekBarDialogPreference extends DialogPreference {

	/**
	 * Namespace used to read android:max from the raw attributes.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int max;
	private int value;
	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults to 50; max 50 gives bar positions 0 to 49 and counts 1 to 50.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 50);
		setDialogLayoutResource(R.layout.seekbar_dialog_preference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// 10 is returned when the default-value attribute is not an integer.
		return a.getInt(index, 10);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restoring falls back to the current field when nothing is saved. Otherwise the default
		// is both used and saved.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restorePersistedValue) {
			persistInt(value);
		}
		FaceChangerSettingsActivity.bubblecount1 = value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		valueText = (TextView) view.findViewById(R.id.seekbar_dialog_value);
		seekBar = (SeekBar) view.findViewById(R.id.seekbar_dialog_bar);
		// Progress starts at 0, so one fewer step than the top count.
		seekBar.setMax(max - 1);
		// A count of 10 places the thumb at progress 9.
		seekBar.setProgress(value - 1);
		valueText.setText(String.valueOf(value));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shows the count that OK would save.
				valueText.setText(String.valueOf(progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// seekBar was set in onBindDialogView, which runs before the dialog can close.
			int count = seekBar.getProgress() + 1;
			if (callChangeListener(count)) {
				value = count;
				// Set before saving, so the wallpaper's listener already sees the new cap.
				FaceChangerSettingsActivity.bubblecount1 = count;
				persistInt(count);
			}
		}
	}
}
