/*
 * Declares PreviewActivity as a ZingActivity subclass that adds no members of its own.
 */
package com.draririo.preview;

import com.draririo.engine.ZingActivity;

public class PreviewActivity extends ZingActivity {
}
