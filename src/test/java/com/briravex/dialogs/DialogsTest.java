/*
 * Shows each library dialog in a real activity and drives it through its layout's views: list
 * rows, seek bars, number pickers, check boxes and text fields. Each test builds a dialog and
 * passes it to show, which adds a counting OK button before displaying it. The test then changes
 * views and asserts the values the dialog reports and which views are enabled. Most tests end with
 * accept, which presses OK once and checks that the dialog closed.
 */
package com.briravex.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.briravex.batterynotifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each library dialog shown in an activity and used through its layout's views. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final Activity iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * OK presses counted in this test; JUnit gives each test a new instance, so it starts at 0.
	 */
	private int iAccepted;

	private <D extends AlertDialog> D show(D dialog) {
		// Set before show(), since an AlertDialog creates its buttons when it is first shown.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (d, w) -> iAccepted++);
		dialog.show();
		// Lets the list lay out its rows before the test reads them.
		idle();
		return dialog;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(AlertDialog dialog, int position) {
		// Picks a child view by its index, which matches the list position only while the list is
		// unscrolled and the row is on screen.
		return ((ListView) dialog.findViewById(R.id.list)).getChildAt(position);
	}

	/** Presses the positive button: its listener runs and the dialog closes. */
	private void accept(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, iAccepted);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void listSelectionByClickReportsTheTappedValue() {
		List<String> tapped = new ArrayList<>();
		// Labels and values are parallel arrays, so the second row shows "Horn" and reports "h".
		ListSelectionByClickDialog dialog = show(new ListSelectionByClickDialog(iActivity, "Sound", new String[] { "Bell", "Horn", "Chime" },
				new String[] { "b", "h", "c" }, (d, value) -> tapped.add(value)));
		assertEquals("Horn", ((TextView) row(dialog, 1).findViewById(R.id.description)).getText().toString());
		row(dialog, 1).performClick();
		row(dialog, 2).performClick();
		assertEquals(Arrays.asList("h", "c"), tapped);
		// A tap reports its value but does not close the dialog.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void selectIntegerRangeKeepsLowerAtOrBelowUpper() {
		// Start values are positions on the bars; shown and returned values add min to them.
		SelectIntegerRangeDialog dialog = show(new SelectIntegerRangeDialog(iActivity, "Range", "Pick", 10, 50, 5, 20));
		SeekBar lower = dialog.findViewById(R.id.seekbar1), upper = dialog.findViewById(R.id.seekbar2);
		TextView lowerText = dialog.findViewById(R.id.seekbar1_value), upperText = dialog.findViewById(R.id.seekbar2_value);
		assertEquals("15 30", lowerText.getText() + " " + upperText.getText());
		// Position 30 gives 10 + 30 = 40, above the upper 30, so the upper value is pushed up to
		// 40 as well.
		lower.setProgress(30);
		assertArrayEquals(new int[] { 40, 40 }, dialog.getValues());
		assertEquals("40", upperText.getText().toString());
		// Upper position 12 gives 22, below the lower 40, so the lower value is pulled down to 22.
		upper.setProgress(12);
		assertArrayEquals(new int[] { 22, 22 }, dialog.getValues());
		assertEquals("22", lowerText.getText().toString());
		// The bars span max - min, so the upper end gives max.
		lower.setProgress(lower.getMax());
		assertArrayEquals(new int[] { 50, 50 }, dialog.getValues());
		// With the lower bar at its end the upper bar is disabled.
		assertFalse(upper.isEnabled());
		accept(dialog);
	}

	@Test
	public void selectTimeIntervalGivesTypedValueAndUnit() {
		// The arguments include a start value of 3 in the range 1 to 60, two units with the first
		// selected, and an unchecked "Never" box.
		SelectTimeIntervalDialog dialog = show(new SelectTimeIntervalDialog(iActivity, "Every", 3, 1, 60, new String[] { "minutes", "hours" }, 0, true, "Never", false));
		NumberPicker picker = dialog.findViewById(R.id.value);
		Spinner spinner = dialog.findViewById(R.id.type);
		EditText input = null;
		for (int i = 0; i < picker.getChildCount(); i++) if (picker.getChildAt(i) instanceof EditText) input = (EditText) picker.getChildAt(i);
		// The number is typed into the picker's own text field, as a user would, rather than set
		// with setValue; getValue must still return 25.
		input.requestFocus();
		input.setText("25");
		spinner.setSelection(1);
		assertEquals(25, dialog.getValue());
		assertEquals(1, dialog.getType());
		// Checking the box disables both the number and the unit.
		dialog.findViewById(androidx.appcompat.R.id.checkbox).performClick();
		assertTrue(dialog.isChecked());
		assertFalse(picker.isEnabled() || spinner.isEnabled());
		accept(dialog);
	}

	@Test
	public void rangedIntegerSelectionShowsAndGivesSteppedValue() {
		// The arguments are minimum 10, start 23, maximum 50 and step 5. 23 is shown as 20, the
		// step value below it (10 + 5 × 2).
		RangedIntegerSelectionDialog dialog = show(new RangedIntegerSelectionDialog(iActivity, "Delay", "Minutes", "No delay", false, true, 10, 23, 50, 5));
		SeekBar bar = dialog.findViewById(R.id.seekbar);
		TextView value = dialog.findViewById(R.id.value);
		assertEquals("20", value.getText().toString());
		bar.setProgress(bar.getMax());
		assertEquals("50", value.getText().toString());
		assertEquals(50, dialog.getProgress());
		dialog.findViewById(R.id.check).performClick();
		assertTrue(dialog.isChecked());
		assertFalse(bar.isEnabled() || value.isEnabled());
		accept(dialog);
	}

	/**
	 * rangedIntegerAccuratedSelectionGivesThePickedLabel covers two forms. With no step (minimum
	 * 0, start 80, maximum 100) the picker's value is the value itself, and the check box disables
	 * the picker. With a step (minimum 10, start 20, maximum 30, step 5) the picker counts labels,
	 * and the label at value minus minValue is what getProgress returns.
	 */
	@Test
	public void rangedIntegerAccuratedSelectionGivesThePickedLabel() {
		RangedIntegerAccuratedSelectionDialog dialog = show(new RangedIntegerAccuratedSelectionDialog(iActivity, "Percent", null, "Off", false, true, 0, 80, 100));
		NumberPicker picker = dialog.findViewById(R.id.value);
		assertEquals(80, dialog.getProgress());
		picker.setValue(95);
		assertEquals(95, dialog.getProgress());
		dialog.findViewById(R.id.check).performClick();
		assertFalse(picker.isEnabled());
		// With a step, a phone shows the label at value - min: it must be the value returned.
		dialog = show(new RangedIntegerAccuratedSelectionDialog(iActivity, "Percent", null, 10, 20, 30, 5));
		picker = dialog.findViewById(R.id.value);
		assertEquals("20", picker.getDisplayedValues()[picker.getValue() - picker.getMinValue()]);
		picker.setValue(picker.getMinValue() + Arrays.asList(picker.getDisplayedValues()).indexOf("25"));
		assertEquals(25, dialog.getProgress());
		// One picker position per label, so no position lacks a label.
		assertEquals(picker.getDisplayedValues().length - 1, picker.getMaxValue() - picker.getMinValue());
	}

	@Test
	public void multiEditTextEnablesAcceptOnlyWithRequiredText() {
		// Only the first two fields are shown here. The OK button is enabled by text in the second
		// field, not the first.
		MultiEditTextDialog dialog = show(new MultiEditTextDialog(iActivity, "a", "", true, false, "Name", ""));
		assertEquals(View.GONE, dialog.findViewById(R.id.label_2).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.name_3).getVisibility());
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		((EditText) dialog.findViewById(R.id.name_2)).setText("100,200");
		assertTrue(ok.isEnabled());
		((EditText) dialog.findViewById(R.id.name_1)).setText("");
		assertTrue(ok.isEnabled());
		// Fields are indexed from 0, so index 1 is the second field.
		assertEquals("100,200", dialog.getText(1));
		accept(dialog);
	}

	@Test
	public void listSelectionSingleMovesTheRadio() {
		// The final "c" is the value selected at start.
		ListSelectionDialog dialog = show(new ListSelectionDialog(iActivity, "Format", Arrays.asList("Celsius", "Fahrenheit"), Arrays.asList("c", "f"), "c"));
		row(dialog, 1).performClick();
		// Idles so the list can redraw its radio buttons after the change.
		idle();
		assertEquals("f", dialog.getSelected());
		assertFalse(((RadioButton) row(dialog, 0).findViewById(androidx.appcompat.R.id.radio)).isChecked());
		// A tap on the radio button itself selects its row as a tap on the row does, clearing the
		// other radio.
		row(dialog, 0).findViewById(androidx.appcompat.R.id.radio).performClick();
		idle();
		assertEquals(Arrays.asList("c"), dialog.getSelection());
		assertFalse(((RadioButton) row(dialog, 1).findViewById(androidx.appcompat.R.id.radio)).isChecked());
		accept(dialog);
	}

	@Test
	public void listSelectionMultiEnablesAcceptWhileAnEnabledValueIsChecked() {
		// Parallel labels and values, then the values checked at start ("ac") and the values that
		// cannot be changed ("wl").
		ListSelectionDialog dialog = show(new ListSelectionDialog(iActivity, "Chargers", new String[] { "AC", "USB", "Wireless" },
				new String[] { "ac", "usb", "wl" }, new String[] { "ac" }, new String[] { "wl" }));
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(row(dialog, 2).findViewById(R.id.check).isEnabled());
		// Nor can a disabled value be checked by tapping its row.
		row(dialog, 2).performClick();
		// Unchecking the only checked value leaves nothing checked, so OK turns off.
		row(dialog, 0).performClick();
		idle();
		assertFalse(ok.isEnabled());
		// A tap on the check box itself counts like a tap on its row.
		row(dialog, 1).findViewById(R.id.check).performClick();
		idle();
		assertEquals(Arrays.asList("usb"), dialog.getSelection());
		assertTrue(ok.isEnabled());
		row(dialog, 1).findViewById(R.id.check).performClick();
		assertFalse(ok.isEnabled());
		// Checks "ac" again so that OK is enabled for accept.
		row(dialog, 0).findViewById(R.id.check).performClick();
		accept(dialog);
	}

	@Test
	public void htmlViewerLoadsTheUrl() {
		HtmlViewerDialog dialog = show(new HtmlViewerDialog(iActivity, "file:///android_asset/licenses/licenses.html"));
		// The web view loads exactly the URL given to the dialog.
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
		accept(dialog);
	}

	@Test
	public void showMessageKeepsTheNotShowAnymoreAnswer() {
		// The false argument shows the "not show anymore" box unchecked.
		ShowMessageDialog dialog = show(new ShowMessageDialog(iActivity, "Hello", false));
		assertEquals("Hello", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.not_show_anymore).performClick();
		assertTrue(dialog.isNotShowAnymoreChecked());
		accept(dialog);
		// A dialog built with just the message hides the box.
		assertEquals(View.GONE, show(new ShowMessageDialog(iActivity, "Hi")).findViewById(R.id.not_show_anymore).getVisibility());
	}
}
