/*
 * A ListPreference whose rows also show a drawable. The entryImages array is resolved once in the
 * constructor into drawable ids, matched to the entries by position. Each time the dialog opens,
 * the current value's index is found, and a custom adapter marks that row. A tap records the
 * index, reports a positive click, and dismisses the dialog. onDialogClosed then saves the tapped
 * entry's value, unless the change listener refuses it.
 */
package bramevia.crazy_photo_editor.serviceanimations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import bramevia.crazy_photo_editor.R;

/**
 * List preference whose rows show an image (app:entryImages, one drawable per entry) beside
 * each entry. Choosing a row saves its value and closes the dialog.
 */
public class ImageListPreference extends ListPreference {

	/**
	 * Indexed like getEntries(); row n shows images[n].
	 */
	private int[] images;
	/**
	 * findIndexOfValue gives -1 when the saved value is not among the entry values; then no row is
	 * checked and nothing is saved.
	 */
	private int clickedIndex;

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		// Without the attribute this is 0, and obtainTypedArray(0) throws, so the attribute is
		// required.
		int arrayId = a.getResourceId(R.styleable.ImageListPreference_entryImages, 0);
		// The styled array must be recycled once the id has been read.
		a.recycle();
		TypedArray drawables = context.getResources().obtainTypedArray(arrayId);
		images = new int[drawables.length()];
		for (int i = 0; i < images.length; i++) {
			// An item that isn't a resource reference gives 0.
			images[i] = drawables.getResourceId(i, 0);
		}
		drawables.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Recomputed on every opening, so the check mark follows the saved value.
		clickedIndex = findIndexOfValue(getValue());
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
				R.layout.image_list_preference_row, R.id.image_list_row_text, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super fills the text view through the id given to the adapter.
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.image_list_row_image)).setImageResource(images[position]);
				((CheckedTextView) row.findViewById(R.id.image_list_row_text)).setChecked(position == clickedIndex);
				return row;
			}
		};
		builder.setSingleChoiceItems(adapter, clickedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clickedIndex = which;
				// Passing BUTTON_POSITIVE makes DialogPreference treat the close as confirmed, so
				// onDialogClosed gets true.
				ImageListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// No OK button; a tap on a row is the confirmation.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Skips -1, where no entry was ever chosen.
		if (positiveResult && clickedIndex >= 0) {
			String value = getEntryValues()[clickedIndex].toString();
			// The listener may veto; only then is the value left unchanged.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
}
