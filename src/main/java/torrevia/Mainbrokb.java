/*
 * An Android soft keyboard service that builds a Keyboard from one of six XML layouts and turns
 * taps into key events or committed text on the current input connection. The layout is picked by
 * latinMode, which chooses between the qwerty and qwertyrus families, and by the three-step
 * shiftState. onKey is the single entry point. Special codes become Android key codes sent as a
 * down/up pair, while four sticky modifier keys toggle flags that computeMetaState folds into the
 * meta mask sent with every event. Each time the layout is rebuilt, the modifier flags are copied
 * onto keys 1 to 4 so their lit state carries over.
 */
package torrevia;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.bss.torrevia.R;

import java.util.List;

public class Mainbrokb extends InputMethodService implements KeyboardView.OnKeyboardActionListener{
	private KeyboardView keyboardView;
	private Keyboard keyboard;
	/**
	 * Cycles 0, 1, 2, 0 on each KEYCODE_SHIFT. State 1 is one-shot: the default branch of onKey
	 * resets it to 0 after one character. State 2 stays until shift is pressed again.
	 */
	private int shiftState = 0;	//0=normal, 1=shift, 2=caps
	/**
	 * True selects the qwerty, qwertyshift and qwertycaps layouts, and false selects the qwertyrus
	 * family. Only KEYCODE_MODE_CHANGE flips it.
	 */
	private boolean latinMode = true;
	
	/**
	 * Bitmask of KeyEvent META_* flags. computeMetaState rebuilds it from the four booleans below,
	 * so it is current only right after that call.
	 */
	private int metaState = 0;
	/**
	 * The four sticky modifiers are toggled by codes 55025 to 55028. They also drive the highlight
	 * of keys 1 to 4 whenever a keyboard is built.
	 */
	private boolean ctrlOn = false;
	private boolean shiftOn = false;
	private boolean altOn = false;
	private boolean metaOn = false;
	
  /**
   * Starts from zero on every call, so a modifier that was switched off leaves no bit behind. Each
   * active modifier sets both its generic and its left-side flag. For example, ctrl plus shift
   * gives META_CTRL_ON | META_CTRL_LEFT_ON | META_SHIFT_ON | META_SHIFT_LEFT_ON.
   */
  public void computeMetaState(InputConnection inputConnection) {
    metaState = 0;
    
    if (ctrlOn) metaState |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
    if (shiftOn) metaState |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
    if (altOn) metaState |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
    if (metaOn) metaState |= KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
  }					

	/**
	 * Stamps both the down time and the event time with the current wall-clock millis, using
	 * repeat count 0. When there is no input connection, nothing is sent. Callers follow it with
	 * sendUpKeyEvent using the same code and meta.
	 */
	public void sendDownKeyEvent(InputConnection inputConnection, int eventCode, int metaFlags) {
		long eventTime = System.currentTimeMillis();
		
		if (inputConnection != null) inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, eventCode, 0, metaFlags));
	}
	
	/**
	 * The release half of the pair. It is built the same way as sendDownKeyEvent but with
	 * ACTION_UP.
	 */
	public void sendUpKeyEvent(InputConnection inputConnection, int eventCode, int metaFlags) {
		long eventTime = System.currentTimeMillis();
		
		if (inputConnection != null) inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, eventCode, 0, metaFlags));
	}
	
	@Override
	public View onCreateInputView() {
		// The view is inflated anew on each call, and the keyboard is built from the current
		// latinMode and shiftState, so a recreated view shows the state as last left.
		keyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
		
	    // Starts at qwerty, so a shiftState outside 0 to 2 still yields a valid layout here.
	    int inputView = R.xml.qwerty;
	    
	    if (latinMode) {
	       if (shiftState == 0) {
	    	   inputView = R.xml.qwerty;
	       }
	       if (shiftState == 1) {
	    	   inputView = R.xml.qwertyshift;
	       }
	       if (shiftState == 2) {
	    	   inputView = R.xml.qwertycaps;
	       }
	    } else {
	       if (shiftState == 0) {
	    	   inputView = R.xml.qwertyrus;
	       }
	       if (shiftState == 1) {
	    	   inputView = R.xml.qwertyrusshift;
	       }
	       if (shiftState == 2) {
	    	   inputView = R.xml.qwertyruscaps;
	       }
	    	   
	    }
	    	
	    keyboard = new Keyboard(this, inputView);
	    
	    // Every layout must hold at least five keys, with positions 1 to 4 shown as ctrl, shift,
	    // alt and meta in that order. Otherwise get throws, or the wrong keys light up.
	    List<Keyboard.Key> keys = keyboard.getKeys();
	    keys.get(1).on = ctrlOn;
	    keys.get(2).on = shiftOn;	
	    keys.get(3).on = altOn;	
	    keys.get(4).on = metaOn;
	    
		keyboardView.setKeyboard(keyboard);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setPreviewEnabled(true);
		return keyboardView;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) { 
		InputConnection inputConnection = getCurrentInputConnection();
		switch(primaryCode) {
			case Keyboard.KEYCODE_DELETE :
				computeMetaState(inputConnection);
				// Backspace is sent as KEYCODE_DEL with the modifiers currently held, so
				// ctrl+backspace reaches the editor as such.
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_DEL, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_DEL, metaState);
				break;
			case Keyboard.KEYCODE_DONE:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_ENTER, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_ENTER, metaState);
				break;
			case Keyboard.KEYCODE_MODE_CHANGE: {
				// Flips the layout family but keeps shiftState. For example, caps in latin mode
				// becomes qwertyruscaps.
				latinMode = !latinMode;
				
			    int inputView = 0;
			    
			    if (latinMode) {
			       if (shiftState == 0) {
			    	   inputView = R.xml.qwerty;
			       }
			       if (shiftState == 1) {
			    	   inputView = R.xml.qwertyshift;
			       }
			       if (shiftState == 2) {
			    	   inputView = R.xml.qwertycaps;
			       }
			    } else {
			       if (shiftState == 0) {
			    	   inputView = R.xml.qwertyrus;
			       }
			       if (shiftState == 1) {
			    	   inputView = R.xml.qwertyrusshift;
			       }
			       if (shiftState == 2) {
			    	   inputView = R.xml.qwertyruscaps;
			       }
			    	   
			    }
				
				// A fresh Keyboard has no modifier highlights, which is why the flags are copied
				// onto keys 1 to 4 again before it is shown.
				keyboard = new Keyboard(this, inputView);
			
			    List<Keyboard.Key> keys = keyboard.getKeys();
			    keys.get(1).on = ctrlOn;
			    keys.get(2).on = shiftOn;	
			    keys.get(3).on = altOn;	
			    keys.get(4).on = metaOn;
			    
				keyboardView.setKeyboard(keyboard);
				keyboardView.setOnKeyboardActionListener(this);
		
				break;
			}
			case Keyboard.KEYCODE_SHIFT: {
				shiftState++;
				// Wraps after caps. For example, from 2 the increment gives 3, which resets to 0
				// and rebuilds the unshifted layout.
				if (shiftState>2) shiftState = 0;
			
			    int inputView = 0;
			    
			    if (latinMode) {
			       if (shiftState == 0) {
			    	   inputView = R.xml.qwerty;
			       }
			       if (shiftState == 1) {
			    	   inputView = R.xml.qwertyshift;
			       }
			       if (shiftState == 2) {
			    	   inputView = R.xml.qwertycaps;
			       }
			    } else {
			       if (shiftState == 0) {
			    	   inputView = R.xml.qwertyrus;
			       }
			       if (shiftState == 1) {
			    	   inputView = R.xml.qwertyrusshift;
			       }
			       if (shiftState == 2) {
			    	   inputView = R.xml.qwertyruscaps;
			       }
			    	   
			    }
			    	
			    keyboard = new Keyboard(this, inputView);
				
			    List<Keyboard.Key> keys = keyboard.getKeys();
			    keys.get(1).on = ctrlOn;
			    keys.get(2).on = shiftOn;	
			    keys.get(3).on = altOn;	
			    keys.get(4).on = metaOn;
			    
				keyboardView.setKeyboard(keyboard);
				keyboardView.setOnKeyboardActionListener(this);

				break;
			}
			// Consumed without effect. The alt modifier is driven by custom code 55026 instead.
			case Keyboard.KEYCODE_ALT:
				break;
//Custom key codes from the keyboard layouts
//Arrows				
			case 55006:
			case 55007:
			case 55008:
			case 55009:
				
				// All four arrow codes share one meta computation, then the inner switch picks the
				// direction: 55006 up, 55007 down, 55008 left, 55009 right.
				computeMetaState(inputConnection);
				switch (primaryCode) {
				case 55006:
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_UP, metaState);
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_UP, metaState);
					break;
				case 55007:
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_DOWN, metaState);
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_DOWN, metaState);
					break;
				case 55008:
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_LEFT, metaState);
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_LEFT, metaState);
					break;
				case 55009:
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_RIGHT, metaState);
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_DPAD_RIGHT, metaState);
					break;
				}
				break;
			case 55010:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_ESCAPE, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_ESCAPE, metaState);
				break;				
//Modifiers
			case 55025:
				// computeMetaState runs before the toggle. So the CTRL_LEFT down event carries the
				// other held modifiers but not ctrl, and the up event still carries ctrl. For
				// example, with shift held, turning ctrl on sends CTRL_LEFT down with only the
				// shift flags.
				computeMetaState(inputConnection);
				ctrlOn = !ctrlOn;
				if (ctrlOn) {
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_CTRL_LEFT, metaState);
				} else {						
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_CTRL_LEFT, metaState);					
		    		// After the release, the ctrl meta state the editor tracks for this connection
		    		// is cleared, so later keys are not seen as ctrl-modified.
		    		if (inputConnection != null) inputConnection.clearMetaKeyStates(KeyEvent.META_CTRL_MASK);
				}						
				break;
			case 55026:
				computeMetaState(inputConnection);
				// Same toggle scheme as ctrl, with ALT_LEFT and META_ALT_MASK.
				altOn = !altOn;
				if (altOn) {
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_ALT_LEFT, metaState);
				} else {						
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_ALT_LEFT, metaState);					
		    		if (inputConnection != null) inputConnection.clearMetaKeyStates(KeyEvent.META_ALT_MASK);
				}
				break;
			case 55027:
				computeMetaState(inputConnection);
				// This is the modifier shift, separate from the layout shiftState. It changes the
				// meta flags of sent events, not which layout is shown.
				shiftOn = !shiftOn;
				if (shiftOn) {
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_SHIFT_LEFT, metaState);
				} else {						
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_SHIFT_LEFT, metaState);
		    		if (inputConnection != null) inputConnection.clearMetaKeyStates(KeyEvent.META_SHIFT_MASK);
				}
				break;
			case 55028:
				computeMetaState(inputConnection);
				// Same toggle scheme, with META_LEFT and META_META_MASK.
				metaOn = !metaOn;
				if (metaOn) {
					sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_META_LEFT, metaState);
				} else {						
					sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_META_LEFT, metaState);					
		    		if (inputConnection != null) inputConnection.clearMetaKeyStates(KeyEvent.META_META_MASK);
				}
				break;
//Functional keys				
			case 55011:
				// Codes 55011 to 55022 map in order onto F1 to F12. For example, 55015 sends F5.
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F1, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F1, metaState);
				break;
			case 55012:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F2, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F2, metaState);
				break;
			case 55013:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F3, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F3, metaState);
				break;
			case 55014:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F4, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F4, metaState);
				break;
			case 55015:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F5, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F5, metaState);
				break;
			case 55016:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F6, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F6, metaState);
				break;
			case 55017:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F7, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F7, metaState);
				break;
			case 55018:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F8, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F8, metaState);
				break;
			case 55019:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F9, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F9, metaState);
				break;
			case 55020:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F10, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F10, metaState);
				break;
			case 55021:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F11, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F11, metaState);
				break;
			case 55022:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_F12, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_F12, metaState);
				break;
//Editing and navigation keys
			case 55029:
				// Codes 55029 to 55037 send tab, insert, forward delete, home, end, page up, page
				// down, SysRq and break, each with the current meta flags.
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_TAB, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_TAB, metaState);
				break;
			case 55030:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_INSERT, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_INSERT, metaState);
				break;
			case 55031:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_FORWARD_DEL, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_FORWARD_DEL, metaState);
				break;
			case 55032:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_MOVE_HOME, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_MOVE_HOME, metaState);
				break;
			case 55033:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_MOVE_END, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_MOVE_END, metaState);
				break;
			case 55034:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_PAGE_UP, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_PAGE_UP, metaState);
				break;
			case 55035:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_PAGE_DOWN, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_PAGE_DOWN, metaState);
				break;
			case 55036:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_SYSRQ, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_SYSRQ, metaState);
				break;
			case 55037:
				computeMetaState(inputConnection);
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_BREAK, metaState);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_BREAK, metaState);
				break;

			default:
				// The cast keeps only the low 16 bits, so a code above 0xFFFF would commit an
				// unrelated character.
				char code = (char)primaryCode;
				if (shiftState>0) {
					// Both shift and caps uppercase the character here, on top of whatever the
					// shifted layout already emits. For example, 97 becomes 'A'.
					code = Character.toUpperCase(code);
				}
				
				computeMetaState(inputConnection);
				// The text commit is wrapped in a down/up pair with KEYCODE_UNKNOWN,
				// so the current meta flags travel with it.
				sendDownKeyEvent(inputConnection, KeyEvent.KEYCODE_UNKNOWN, metaState);
				// newCursorPosition 1 leaves the cursor just after the inserted character.
				if (inputConnection != null) inputConnection.commitText(String.valueOf(code), 1);
				sendUpKeyEvent(inputConnection, KeyEvent.KEYCODE_UNKNOWN, metaState);
				
				// Ends a one-shot shift. State 1 drops to 0 and the unshifted layout of the
				// current family is rebuilt, while caps (2) is left alone. The inner checks always
				// pass because shiftState was just set to 0.
				if (shiftState == 1) {
					shiftState = 0;
					
				    int inputView = 0;
				    
				    if (latinMode) {
				       if (shiftState == 0) {
				    	   inputView = R.xml.qwerty;
				       }
				    } else {
				       if (shiftState == 0) {
				    	   inputView = R.xml.qwertyrus;
				       }
				    }
				    	
				    keyboard = new Keyboard(this, inputView);
				
				    List<Keyboard.Key> keys = keyboard.getKeys();
				    // The rebuild loses highlights, so the sticky modifier flags are copied back
				    // before the view takes the new keyboard.
				    keys.get(1).on = ctrlOn;
				    keys.get(2).on = shiftOn;	
				    keys.get(3).on = altOn;	
				    keys.get(4).on = metaOn;
				    
					keyboardView.setKeyboard(keyboard);
					keyboardView.setOnKeyboardActionListener(this);					
				}
				
				break;
		}
	}

	/**
	 * The remaining listener callbacks are empty. Presses, releases, text-output keys and swipes
	 * have no effect, and all input goes through onKey.
	 */
	@Override
	public void onPress(int primaryCode) {}

	@Override
	public void onRelease(int primaryCode) {

	}

	/**
	 * Text that a key defines as output arrives here and is dropped, so layouts must use single
	 * codes.
	 */
	@Override
	public void onText(CharSequence text) {		
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

}
