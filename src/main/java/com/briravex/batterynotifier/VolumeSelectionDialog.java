/*
 * Extends a ranged integer picker, whose toggle is labelled with the use-system-volume string,
 * with checkboxes for the ringer profiles a notification applies to. The constructor passes the
 * volume range from the preferences to the superclass. init then ticks the boxes named in the
 * given profile strings and hides the ones that don't fit the running Android version.
 * onCheckedChanged keeps the silent-type boxes disabled and cleared while the toggle is on, and
 * remembers their ticks so they return when it is turned off. getActiveSystemProfiles turns the
 * ticked, visible boxes back into the same strings.
 */
package com.briravex.batterynotifier;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briravex.dialogs.RangedIntegerSelectionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolumeSelectionDialog extends RangedIntegerSelectionDialog {
	/**
	 * These hold the ticks of the silent-type boxes while those boxes are forced off. init seeds
	 * them from the given profiles, and onCheckedChanged restores them.
	 */
	private boolean iSystemProfileNoneChecked, iSystemProfileSilentAllExceptAlarmsChecked, iSystemProfileSilentAllChecked;
	private CheckBox iSystemProfileNormal, iSystemProfilePrioritary, iSystemProfileNone, iSystemProfileSilentAllExceptAlarms, iSystemProfileSilentAll;
	
	public VolumeSelectionDialog(Context context, String title, boolean useSystem, int value, String[] systemProfiles) {
		super(context, title, null, context.getString(R.string.use_system_volume_for_notifications), useSystem, true,
					ApplicationPreferences.Notifications.Volume.getMinVolume(context), value, ApplicationPreferences.Notifications.Volume.getMaxVolume(context));
		init(systemProfiles);
	}
	
	/**
	 * A null list matches nothing, so inList(null, "normal") is false. The value itself must not
	 * be null, since equals is called on it.
	 */
	private boolean inList(String[] list, String value) {
		if (list != null) {
			for(String v: list) if (value.equals(v)) return true;
		}
		return false;
	}
	
	private void init(String[] systemProfiles) {
		View view = getView();
		// The whole profile group is visible only from Lollipop on.
		view.findViewById(R.id.system_profiles_layout).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
		iSystemProfileNormal = (CheckBox) view.findViewById(R.id.system_profile_normal);
		iSystemProfileNormal.setChecked(inList(systemProfiles, "normal"));
		iSystemProfilePrioritary = (CheckBox) view.findViewById(R.id.system_profile_prioritary);
		iSystemProfilePrioritary.setChecked(inList(systemProfiles, "prioritary"));
		// Before Marshmallow only the "none" box is offered. From Marshmallow on it is hidden and
		// the two silent boxes are offered instead, so only one of these sets is visible.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			iSystemProfileNone = (CheckBox) view.findViewById(R.id.system_profile_none);
			// The tick is saved before it may be cleared below, so turning the toggle off later
			// restores it.
			iSystemProfileNone.setChecked(iSystemProfileNoneChecked = inList(systemProfiles, "none"));
			// While the toggle is on, the box starts disabled and is cleared on the next line.
			iSystemProfileNone.setEnabled(!isChecked());
			if (! iSystemProfileNone.isEnabled()) iSystemProfileNone.setChecked(false);
			iSystemProfileSilentAllExceptAlarms = (CheckBox) view.findViewById(R.id.system_profile_silent_all_except_alarms);
			iSystemProfileSilentAllExceptAlarms.setVisibility(View.GONE);
			iSystemProfileSilentAll = (CheckBox) view.findViewById(R.id.system_profile_silent_all);
			iSystemProfileSilentAll.setVisibility(View.GONE);
		} else {
			iSystemProfileNone = (CheckBox) view.findViewById(R.id.system_profile_none);
			iSystemProfileNone.setVisibility(View.GONE);
			iSystemProfileSilentAllExceptAlarms = (CheckBox) view.findViewById(R.id.system_profile_silent_all_except_alarms);
			iSystemProfileSilentAllExceptAlarms.setChecked(iSystemProfileSilentAllExceptAlarmsChecked = inList(systemProfiles, "only-alarms"));
			iSystemProfileSilentAllExceptAlarms.setEnabled(!isChecked());
			if (! iSystemProfileSilentAllExceptAlarms.isEnabled()) iSystemProfileSilentAllExceptAlarms.setChecked(false);
			iSystemProfileSilentAll = (CheckBox) view.findViewById(R.id.system_profile_silent_all);
			iSystemProfileSilentAll.setChecked(iSystemProfileSilentAllChecked = inList(systemProfiles, "silent-all"));
			iSystemProfileSilentAll.setEnabled(!isChecked());
			if (! iSystemProfileSilentAll.isEnabled()) iSystemProfileSilentAll.setChecked(false);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
		super.onCheckedChanged(checkbox, isChecked);
		// From here on, isChecked means the profile boxes are usable, that is, the toggle is off.
		isChecked = !isChecked;
		if (isChecked) {
			// The toggle is off, so the remembered ticks are put back.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				iSystemProfileNone.setChecked(iSystemProfileNoneChecked);
			} else {
				iSystemProfileSilentAllExceptAlarms.setChecked(iSystemProfileSilentAllExceptAlarmsChecked);
				iSystemProfileSilentAll.setChecked(iSystemProfileSilentAllChecked);
			}
        } else {
			// The toggle is on, so the current ticks are saved before clearing and the next switch
			// off restores them.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				iSystemProfileNoneChecked = iSystemProfileNone.isChecked();
				iSystemProfileNone.setChecked(false);
			} else {
				iSystemProfileSilentAllExceptAlarmsChecked = iSystemProfileSilentAllExceptAlarms.isChecked();
				iSystemProfileSilentAllExceptAlarms.setChecked(false);
				iSystemProfileSilentAllChecked = iSystemProfileSilentAll.isChecked();
				iSystemProfileSilentAll.setChecked(false);
			}
        }
		// Hidden boxes are enabled or disabled too. Both version sets were looked up in init, so
		// none of these fields is null.
		iSystemProfileNone.setEnabled(isChecked);
		iSystemProfileSilentAllExceptAlarms.setEnabled(isChecked);
		iSystemProfileSilentAll.setEnabled(isChecked);
	}
	
	/**
	 * Only ticked boxes whose own visibility is VISIBLE are collected, so boxes hidden for the
	 * version never count. HashMap iteration leaves the order unspecified: on Marshmallow with
	 * normal and silent-all ticked, the list holds "normal" and "silent-all" in either order.
	 */
	public List<String> getActiveSystemProfiles() {
		Map<CheckBox,String> profiles = new HashMap<CheckBox,String>();
		profiles.put(iSystemProfileNormal, "normal");
		profiles.put(iSystemProfilePrioritary, "prioritary");
		profiles.put(iSystemProfileNone, "none");
		profiles.put(iSystemProfileSilentAllExceptAlarms, "only-alarms");
		profiles.put(iSystemProfileSilentAll, "silent-all");
		List<String> list = new ArrayList<String>();
		for(CheckBox checkbox : profiles.keySet()) {
			if ((checkbox.getVisibility() == View.VISIBLE) && (checkbox.isChecked())) list.add(profiles.get(checkbox));
		}
		return list;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.volume_selection_dialog;
	}
}
