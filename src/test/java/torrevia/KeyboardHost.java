/*
 * Runs the keyboard service that the manifest declares against a real EditText under Robolectric.
 * The constructor resolves and creates the service, focuses the field in an activity window,
 * starts input over the field's connection and adds the service's input view to the same window.
 * tap finds a key on the view's current keyboard, replays a touch at its centre, then drains the
 * main looper so queued work runs. The field's key listener records every KeyEvent in events,
 * which run prints and clears after each item and which KeyboardTest reads directly.
 */
package torrevia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's input method framework, which starts the keyboard on a phone. It creates
 * the service that the manifest declares for android.view.InputMethod, binds it to a focused
 * EditText and shows its input view in the EditText's window. Run as the README says, it taps each
 * item of -Dkeys (a key label or code) on the keyboard shown, and prints what the field receives.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardHost {
	/** The service that the manifest declares for android.view.InputMethod. */
	ServiceInfo declared;
	Mainbrokb service;
	EditText field;
	KeyboardView view;
	/** Each key event that reaches the field: action, key code and meta state. */
	List<String> events = new ArrayList<>();

	public KeyboardHost() throws Exception {
		// Takes the first matching service; if the manifest declares none, get(0) throws and the
		// host cannot be built.
		declared = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), 0).get(0).serviceInfo;
		// asSubclass throws ClassCastException when the declared class is not a Mainbrokb.
		service = Robolectric.buildService(Class.forName(declared.name).asSubclass(Mainbrokb.class)).create().get();

		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		field = new EditText(activity);
		activity.setContentView(field);
		field.requestFocus();
		controller.windowFocusChanged(true);
		// Returning false leaves each event unconsumed, so the field still handles it and its text
		// and cursor change as usual.
		field.setOnKeyListener((v, keyCode, event) -> {
			events.add(KeyEvent.actionToString(event.getAction()) + " " + name(keyCode) + " 0x" + Integer.toHexString(event.getMetaState()));
			return false;
		});

		EditorInfo info = new EditorInfo();
		// The EditorInfo is filled in by onCreateInputConnection before the service receives it
		// with the connection.
		service.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
		view = (KeyboardView) service.onCreateInputView();
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Runs everything posted to the main thread so that setup work has finished before the
		// first tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** KeyEvent.keyCodeToString, which gives only the number here: Robolectric has no native table for it. */
	static String name(int keyCode) {
		// Scans the public KEYCODE_ constants and maps each name back to its code; the first whose
		// code matches gives the name, and any code with no constant falls through to
		// keyCodeToString.
		for (Field field : KeyEvent.class.getFields()) {
			if (field.getName().startsWith("KEYCODE_") && KeyEvent.keyCodeFromString(field.getName()) == keyCode) return field.getName();
		}
		return KeyEvent.keyCodeToString(keyCode);
	}

	/** Taps the key with this label or key code at its centre; false when the keyboard shown has none. */
	public boolean tap(String item) {
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			// The first key whose label or first code matches wins; a code item such as "10"
			// matches through codes[0] even when the label differs.
			if (item.equals(String.valueOf(key.label)) || item.equals(String.valueOf(key.codes[0]))) {
				// Key coordinates are relative to the keyboard, so the view's padding is added to
				// reach the key's centre in view coordinates.
				float x = view.getPaddingLeft() + key.x + key.width / 2f;
				float y = view.getPaddingTop() + key.y + key.height / 2f;
				long time = SystemClock.uptimeMillis();
				// Down and up share one timestamp and point, so the view sees a short tap with no
				// movement.
				view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
				view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	@Test
	public void run() {
		// With no -Dkeys the split gives one empty item, which taps nothing; repeated spaces
		// likewise yield empty items that are skipped.
		for (String item : System.getProperty("keys", "").split(" ")) {
			if (!item.isEmpty() && !tap(item)) System.out.println("no key " + item);
			events.forEach(System.out::println);
			events.clear();
		}
		System.out.println("text \"" + field.getText() + "\" cursor " + field.getSelectionStart());
	}
}
