/*
 * Replaces Activity.showDialog(int, Bundle) in tests so the dialog comes from the activity's own
 * onCreateDialog(int, Bundle) and is shown at once. Each call builds a new dialog, and no dialog
 * is kept per id.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's showDialog(id, args) creates the dialog with onCreateDialog(id, args); Robolectric's
 * calls onCreateDialog(id) instead. This shadow does as Android does, for the screens that
 * create their dialogs from args (ConditionModel).
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Reflection reaches the protected two-argument onCreateDialog on the real activity, so an
		// activity that overrides only that form is still called.
		Dialog dialog = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
		// A null dialog means the id is not handled, and false is returned for it, as Android's
		// showDialog does.
		if (dialog == null) {
			return false;
		}
		dialog.show();
		return true;
	}
}
