/*
 * Passes input-method events between the platform and the native text-editing layer, each call
 * carrying the native handle given at construction. Edits such as deletes, composing text and
 * commits are queued to run later on the engine thread through the coordinator and report success
 * at once. Queries, key events and context-menu actions instead block the calling thread with
 * waitEvent until the engine thread answers, using a fixed fallback when the native call throws.
 * Callbacks with no native counterpart just return false, null or 0, so the input method sees them
 * as unsupported.
 */
package com.draririo.engine;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

/**
  * Basic custom InputConnection implementation for passing input events into the application.
  * Input method events are forwarded to the native layer.
  */
class ZingInputConnection
    implements InputConnection
{
    native private void deleteSurroundingTextNative(long handle, int before, int after);
    native private void setComposingTextNative(long handle, String text, int position);
    native private void setComposingRegionNative(long handle, int start, int end);
    native private void finishComposingTextNative(long handle);
    native private void commitTextNative(long handle, String text);
    native private boolean keyEventNative(long handle, int type, int keyCode, boolean repeat, String str);
    native private void copyNative(long handle);
    native private void pasteNative(long handle);
    native private void cutNative(long handle);
    native private void selectAllNative(long handle);
    native private int inputTypeNative(long handle);
    native private String getTextBeforeCursorNative(long handle, int n, int flags);
    native private String getTextAfterCursorNative(long handle, int n, int flags);
    native private String getSelectedTextNative(long handle);

    private static String TAG = "ZingEngine";
    private ZingCoordinator mCoordinator;
    private long mNativeHandle;
    /**
     * The body is empty, so every log call has no effect, though callers still build their
     * String.format arguments before calling it.
     */
    private static void log(String s) {
    }

    ZingInputConnection(ZingCoordinator coordinator, long nativeHandle)
    {
        mCoordinator = coordinator;
        mNativeHandle = nativeHandle;
    }

    public int inputType() {
        // Blocks until the engine thread has run the native query; 0 is returned if it throws.
        // Like every waitEvent call here, it must not be reached from the engine thread itself,
        // where it would wait on its own queue.
        return mCoordinator.waitEvent(() -> inputTypeNative(mNativeHandle), 0);
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public void closeConnection() {
        log("InputConnection::closeConnection()");
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        log(String.format("InputConnection::getTextBeforeCursor(%d, %x)", n, flags));
        // A null fallback means the input method gets no text when the native call throws, rather
        // than an exception.
        return mCoordinator.waitEvent(() -> getTextBeforeCursorNative(mNativeHandle, n, flags), null);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        log(String.format("InputConnection::getTextAfterCursor(%d, %x)", n, flags));
        return mCoordinator.waitEvent(() -> getTextAfterCursorNative(mNativeHandle, n, flags), null);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        log(String.format("InputConnection::getSelectedText(%x)", flags));
        // The flags are only logged; the native side receives the handle alone.
        return mCoordinator.waitEvent(() -> getSelectedTextNative(mNativeHandle), null);
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        log(String.format("InputConnection::getCursorCapsMode(%d)", reqModes));
        // Reports no capitalization mode for any requested mode bits.
        return 0;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        log("InputConnection::getExtractedText");
        return null;
    }

    @Override
    public boolean deleteSurroundingText(int before, int after) {
        log(String.format("InputConnection::deleteSurroundingText(%d, %d)", before, after));
        // Returns true before the native edit runs; because the engine queue is FIFO, this edit
        // still runs in order with the other queued edits.
        mCoordinator.queueEvent(() -> deleteSurroundingTextNative(mNativeHandle, before, after));
        return true;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        // The code-point variant is left unsupported, so it reports failure and changes nothing.
        return false;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        log(String.format("InputConnection::setComposingText(%s, %d)", text, newCursorPosition));
        // The CharSequence is turned into a String only when the queued runnable runs on the
        // engine thread, not on the calling thread.
        mCoordinator.queueEvent(() -> setComposingTextNative(mNativeHandle, text.toString(), newCursorPosition));
        return true;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        log(String.format("InputConnection::setComposingRegion(%d, %d)", start, end));
        mCoordinator.queueEvent(() -> setComposingRegionNative(mNativeHandle, start, end));
        return true;
    }

    @Override
    public boolean finishComposingText() {
        log("InputConnection::finishComposingText()");
        mCoordinator.queueEvent(() -> finishComposingTextNative(mNativeHandle));
        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        log(String.format("InputConnection::commitText(%s, %d)", text, newCursorPosition));
        // Only the text is forwarded; newCursorPosition is used just for logging.
        mCoordinator.queueEvent(() -> commitTextNative(mNativeHandle, text.toString()));
        return true;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        log("InputConnection::commitCompletion");
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        log("InputConnection::commitCorrection");
        return false;
    }

    @Override
    public boolean setSelection(int start, int end) {
        log(String.format("InputConnection::setSelection(%d, %d)", start, end));
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        log(String.format("InputConnection::performEditorAction(%d)", editorAction));
        return false;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        log(String.format("InputConnection::performContextMenuAction(%d)", id));
        // Exactly four menu ids reach native code and return true; any other id returns false, and
        // an exception from a native call also yields the false fallback.
        return mCoordinator.waitEvent(() -> {
            if (id == android.R.id.selectAll) {
                selectAllNative(mNativeHandle);
                return true;
            }
            else if (id == android.R.id.copy) {
                copyNative(mNativeHandle);
                return true;
            }
            else if (id == android.R.id.cut) {
                cutNative(mNativeHandle);
                return true;
            }
            else if (id == android.R.id.paste) {
                pasteNative(mNativeHandle);
                return true;
            }
            return false;
        }, false);
    }

    @Override
    public boolean beginBatchEdit() {
        log("InputConnection::beginBatchEdit()");
        // Edits are not grouped: each call between begin and end is still queued and applied on
        // its own.
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        log("InputConnection::endBatchEdit()");
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        log("InputConnection::sendKeyEvent() " + event);

        // The native side takes 0 for a key press and 1 for a release, e.g. ACTION_UP gives 1.
        int type = 0;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            type = 0;
        }
        else if (event.getAction() == KeyEvent.ACTION_UP) {
            type = 1;
        }
        else return false;

        final int keyType = type;
        // The key string is worked out on the calling thread, before the wait begins.
        final String keyString = ZingView.keyStringFromEvent(event);
        // Any non-zero repeat count, e.g. 3 for a held key, is sent as repeat true; the native
        // boolean result becomes the return value, or false if it throws.
        return mCoordinator.waitEvent(() -> keyEventNative(
            mNativeHandle, keyType, event.getKeyCode(), event.getRepeatCount() != 0, keyString), false);
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        log("InputConnection::clearMetaKeyStates");
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        log("InputConnection::reportFullscreenMode");
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        log("InputConnection::performPrivateCommand");
        return false;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        log(String.format("InputConnection::requestCursorUpdates(%d)", cursorUpdateMode));
        return false;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        return false;
    }
}
