/*
 * Checks the keyboard through KeyboardHost by tapping keys and asserting the field's text and
 * cursor, the key events the field records and which modifier keys are lit. Each test builds a new
 * host in start, and type taps a space-separated list, failing on the first label the current
 * keyboard lacks.
 */
package torrevia;

import android.Manifest;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private KeyboardHost host;

	@Before
	public void start() throws Exception {
		host = new KeyboardHost();
	}

	/** Taps each key and gives the field's text. */
	private String type(String keys) {
		for (String item : keys.split(" ")) {
			// The item is the failure message, so a missing key is reported by its label.
			assertTrue(item, host.tap(item));
		}
		return host.field.getText().toString();
	}

	/**
	 * Joins every label with a trailing space, so the contains checks can match whole labels
	 * between spaces.
	 */
	private static String labels(KeyboardView view) {
		StringBuilder labels = new StringBuilder();
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			labels.append(key.label).append(' ');
		}
		return labels.toString();
	}

	@Test
	public void manifestServiceShowsLatinKeyboard() {
		assertEquals("torrevia.Mainbrokb", host.declared.name);
		assertEquals(Manifest.permission.BIND_INPUT_METHOD, host.declared.permission);
		assertTrue(labels(host.view).startsWith("Esc Ctrl Shift Alt Meta Tab "));
		assertTrue(labels(host.view).contains(" 0 q w e "));
	}

	@Test
	public void typesLatinDigitsSpaceAndRussian() {
		assertEquals("hi1 пр", type("h i 1 Space Lang п р"));
	}

	@Test
	public void shiftUpperCasesOneCharacterAndCapsUntilThirdTap() {
		// One ⇧ capitalises only A; two give caps for C and D, after which the key shows ⇪ and a
		// third tap returns e to lower case.
		assertEquals("AbCDe", type("⇧ A b ⇧ ⇧ C D ⇪ e"));
	}

	@Test
	public void languageSwitchAndNewViewKeepShiftState() {
		// Caps stays on across Lang, so Ж and Q are upper case; the third Lang leaves the Cyrillic
		// layout, which the fresh view still shows with ⇪.
		assertEquals("ЖQ", type("⇧ ⇧ Lang Ж Lang Q Lang"));
		String labels = labels((KeyboardView) host.service.onCreateInputView());
		assertTrue(labels.contains(" Ж ") && labels.contains(" ⇪ "));
	}

	@Test
	public void specialKeysSendTheirKeyCodes() {
		// Pairs of key label and KEYCODE_ suffix, walked two at a time.
		String[] keys = "Esc ESCAPE Tab TAB Ins INSERT Del FORWARD_DEL Home MOVE_HOME End MOVE_END PgUp PAGE_UP PgDn PAGE_DOWN SysRq SYSRQ Break BREAK F1 F1 F2 F2 F3 F3 F4 F4 F5 F5 F6 F6 F7 F7 F8 F8 F9 F9 F10 F10 F11 F11 F12 F12 ← DPAD_LEFT ↑ DPAD_UP ↓ DPAD_DOWN → DPAD_RIGHT ⌫ DEL Enter ENTER".split(" ");
		for (int i = 0; i < keys.length; i += 2) {
			host.events.clear();
			// Refocusing lets every key after Escape reach the listener again.
			host.field.requestFocus();
			host.tap(keys[i]);
			String down = "ACTION_DOWN KEYCODE_" + keys[i + 1] + " 0x0", up = "ACTION_UP KEYCODE_" + keys[i + 1] + " 0x0";
			// Android 15's TextView drops its focus on Escape's down, so the up goes elsewhere.
			assertEquals(keys[i], i == 0 ? List.of(down) : List.of(down, up), host.events);
		}
		host.field.setText("");
		// After a b c, ← puts the cursor between b and c and ⌫ deletes b, leaving "ac" with the
		// cursor at 1.
		assertEquals("ac", type("a b c ← ⌫"));
		assertEquals(1, host.field.getSelectionStart());
	}

	@Test
	public void stickyModifiersLightTheirKeyAndHoldTheirMetaBits() {
		String[] keys = {"Ctrl", "Shift", "Alt", "Meta"};
		String[] codes = {"KEYCODE_CTRL_LEFT", "KEYCODE_SHIFT_LEFT", "KEYCODE_ALT_LEFT", "KEYCODE_META_LEFT"};
		// Meta state expected on keys sent while the matching modifier is held.
		String[] bits = {"0x3000", "0x41", "0x12", "0x30000"};
		for (int i = 0; i < 4; i++) {
			host.events.clear();
			type(keys[i] + " ⇧");
			// Index i + 1 skips Esc, the first key, so Ctrl to Meta are keys 1 to 4.
			assertTrue(keys[i], host.view.getKeyboard().getKeys().get(i + 1).on);
			// → goes out with the held meta bits; ⇧ then ⇪ cycle shift back off, and a second tap
			// on the modifier sends its up and releases it, so the last → is plain.
			type("→ ⇧ ⇪ " + keys[i] + " →");
			assertFalse(keys[i], host.view.getKeyboard().getKeys().get(i + 1).on);
			assertEquals(List.of("ACTION_DOWN " + codes[i] + " 0x0", "ACTION_DOWN KEYCODE_DPAD_RIGHT " + bits[i], "ACTION_UP KEYCODE_DPAD_RIGHT " + bits[i], "ACTION_UP " + codes[i] + " " + bits[i], "ACTION_DOWN KEYCODE_DPAD_RIGHT 0x0", "ACTION_UP KEYCODE_DPAD_RIGHT 0x0"), host.events);
		}
	}

	@Test
	public void keysWithNoFieldAreDropped() {
		// This service has no input started, so the test passes if none of these codes throws.
		Mainbrokb service = Robolectric.setupService(Mainbrokb.class);
		for (int code : new int[] {55029, 'a', 55025, 55025, 55026, 55026, 55027, 55027, 55028, 55028}) {
			service.onKey(code, new int[0]);
		}
	}
}
