/*
 * Checks that touch, key and text-input calls on the ZingView of a freshly launched preview
 * activity reach the engine, by comparing the records logged under the ZingStub tag with expected
 * strings. Stub.launch resets the coordinator singleton before each test, so each test gets a new
 * view and native handle. The launch's own records are set aside before clearing, so each test
 * checks only what its calls produce.
 */
package com.draririo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewInputTest {
    private ZingView view;
    /**
     * Each record gives the method name, then this handle, then the arguments, so the handle with
     * a leading space is spliced into each expected string.
     */
    private String h;
    private List<String> launchRecords;

    @Before
    public void launch() {
        view = Stub.launch().get().getZingView();
        h = " " + view.mNativeHandle;
        // Kept before clearing so the keyboard check can still see what the launch alone reported.
        launchRecords = Stub.records();
        Stub.clear();
    }

    /**
     * Makes one pointer per x,y pair in xy, with ids 0, 1, ... in order, and packs the acting
     * pointer's index into the action, as POINTER_DOWN and POINTER_UP carry it.
     */
    private static MotionEvent touch(int action, int index, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and event time 1500 ms, which the records show as 1.5; pressure and size
        // are 1.
        return MotionEvent.obtain(0, 1500, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerGestureSendsChangedPointersAndOneCommitPerEvent() {
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20)));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 11, 21));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 5, 6));
        String a = "ZingView.appendTouchDataNative" + h, c = "ZingView.commitTouchDataNative" + h;
        // DOWN, POINTER_DOWN, POINTER_UP, UP and CANCEL append only the acting pointer, while MOVE
        // appends all of them. The commit code is 0 for both downs, 2 for MOVE and 1 for both ups
        // and CANCEL, so the cancel at 5,6 is sent as a lift.
        assertEquals(List.of(a + " 10 20 0 1.5", c + " 0", a + " 30 40 1 1.5", c + " 0",
                a + " 11 21 0 1.5", a + " 31 41 1 1.5", c + " 2", a + " 31 41 1 1.5", c + " 1",
                a + " 11 21 0 1.5", c + " 1", a + " 5 6 0 1.5", c + " 1"), Stub.records("ZingView."));

        Stub.clear();
        // Hover events are not handled and never reach the engine.
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_HOVER_MOVE, 0, 1, 2)));
        assertEquals(List.of(), Stub.records());
    }

    @Test
    public void keysCarryTheirTextAndUnhandledKeysGoToDefaultHandling() {
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // DPAD_LEFT is still recorded, but dispatch returns false and leaves it to default
        // handling.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        view.setClickable(true);
        // Once the view is clickable, default handling of DPAD_CENTER presses it, even though the
        // engine also saw the key.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(view.isPressed());
        String k = "ZingView.keyEventNative" + h;
        // Each record is action, key code, whether the event repeats, and its text. The second A
        // has repeat count 1, hence true, and D-pad keys carry null text.
        assertEquals(List.of(k + " 0 29 false a", k + " 0 29 true a", k + " 1 29 false a", k + " 0 21 false null",
                k + " 0 23 false null"), Stub.records("ZingView.keyEventNative"));
    }

    @Test
    public void inputConnectionReachesTheEngine() throws Exception {
        assertTrue(view.onCheckIsTextEditor());
        EditorInfo info = new EditorInfo();
        InputConnection ic = view.onCreateInputConnection(info);
        // Creating the connection first asks the engine for the input type, which comes back as
        // plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType);

        assertTrue(ic.commitText("hello", 1));
        assertTrue(ic.setComposingText("wor", 1));
        assertTrue(ic.setComposingRegion(2, 5));
        assertTrue(ic.finishComposingText());
        assertTrue(ic.deleteSurroundingText(1, 2));
        assertEquals("", ic.getTextBeforeCursor(3, 0));
        assertEquals("", ic.getTextAfterCursor(4, 1));
        assertEquals("", ic.getSelectedText(0));
        for (int id : new int[] { android.R.id.selectAll, android.R.id.copy, android.R.id.cut, android.R.id.paste })
            assertTrue(ic.performContextMenuAction(id));
        // An id other than select-all, copy, cut or paste returns false and leaves no record.
        assertFalse(ic.performContextMenuAction(android.R.id.home));
        assertTrue(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        // A DEL release is forwarded but returns false, while ACTION_MULTIPLE returns false
        // without reaching the engine.
        assertFalse(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
        assertFalse(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B)));
        String i = "ZingInputConnection.";
        assertEquals(List.of(i + "inputTypeNative" + h, i + "commitTextNative" + h + " hello",
                i + "setComposingTextNative" + h + " wor 1", i + "setComposingRegionNative" + h + " 2 5",
                i + "finishComposingTextNative" + h, i + "deleteSurroundingTextNative" + h + " 1 2",
                i + "getTextBeforeCursorNative" + h + " 3 0", i + "getTextAfterCursorNative" + h + " 4 1",
                i + "getSelectedTextNative" + h, i + "selectAllNative" + h, i + "copyNative" + h, i + "cutNative" + h,
                i + "pasteNative" + h, i + "keyEventNative" + h + " 0 30 false b", i + "keyEventNative" + h + " 1 67 false null"),
                Stub.records(i));

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.clearFocus();
        // showKeyboard is private and is called by reflection; it gives the view focus again after
        // the clearFocus above.
        ReflectionHelpers.callInstanceMethod(ZingView.class, view, "showKeyboard");
        assertTrue(view.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        ReflectionHelpers.callInstanceMethod(ZingView.class, view, "restartInput");
        ReflectionHelpers.callInstanceMethod(ZingView.class, view, "hideKeyboard");
        // Robolectric's input method manager never reports a view as active, so the keyboard stays.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The keyboard-height popup reported the bottom of its frame, the window's height.
        assertTrue(launchRecords.stream().anyMatch(r -> r.matches("ZingActivity.keyboardDisplayFrameBottomChanged \\d+ 470")));
    }
}
