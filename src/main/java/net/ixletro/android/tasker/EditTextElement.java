/*
 * A TEXTEDIT scene element at the given position and size; createView builds a plain EditText on
 * the given context.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/** A text edit element: its view is an EditText the user types into. */
public class EditTextElement extends SceneElement {
	EditTextElement(String name, int x, int y, int width, int height) {
		super(name, Type.TEXTEDIT, x, y, width, height);
	}

	@Override
	View createView(Context c) {
		return new EditText(c);
	}
}
