/*
 * Factory helpers that build common SWT widgets, set their text or state, and return them for
 * further setup.
 */
package cz.cytefen.swt.util;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class Create {
	private Create() {
	}

	public static Label label(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	/** Single-line text field; the consumer sets its layout data. */
	public static Text text(Composite parent, String value, Consumer<Text> consumer) {
		Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		text.setText(value);
		// The consumer runs after the text is set and before the widget is returned. A null
		// consumer throws here.
		consumer.accept(text);
		return text;
	}

	public static Button checkButton(Composite parent, boolean selected, String text) {
		// SWT.CHECK makes a checkbox, and setSelection gives its initial checked state.
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(selected);
		return button;
	}
}
