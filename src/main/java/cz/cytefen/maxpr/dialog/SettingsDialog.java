/*
 * Edits two settings, the number of significant digits and whether metric prefixes are allowed,
 * both read from the ConfigStore when the dialog area is built. Only OK with valid input writes
 * both values back and closes; invalid input keeps the dialog open with an error message, and
 * Cancel closes without saving.
 */
package cz.cytefen.maxpr.dialog;

import cz.cytefen.config.AppConfig;
import cz.cytefen.config.ConfigStore;
import cz.cytefen.swt.util.Create;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsDialog extends TitleAreaDialog {
	private Integer resultSignificantNumbers;
	private Text significantNumbers;
	private Button metricPrefixes;

	public SettingsDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		Composite titleAreaComposite = (Composite) super.createDialogArea(parent);

		setTitle("Settings");

		Composite composite = new Composite(titleAreaComposite, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 40;
		composite.setLayout(layout);

		Create.label(composite, "Significant Numbers:");
		// Prefilled from the stored setting, or "16" when nothing is stored.
		significantNumbers = Create.text(composite, configStore.getValue("significant.numbers", "16"),
				t -> {
					GridData layoutData = new GridData();
					layoutData.widthHint = 60;
					t.setLayoutData(layoutData);
				});

		metricPrefixes = new Button(composite, SWT.CHECK);
		metricPrefixes.setText("Enable Metric Prefixes");
		metricPrefixes.setToolTipText("Allow metric prefixes after numbers, e.g. 1k = 1000, 1m = 0.001.");
		metricPrefixes.setSelection(configStore.getBoolValue("metric.prefixes", false));
		metricPrefixes.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));

		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel skips validation and saving.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.buttonPressed(buttonId);
			return;
		}
		String message;
		// With an error the dialog stays open and shows the message until the input is corrected.
		if ((message = valid()) != null) {
			setErrorMessage(message);
			return;
		}
		// valid has already checked that this text parses, so Integer.valueOf cannot fail here.
		resultSignificantNumbers = Integer.valueOf(this.significantNumbers.getText().trim());
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		configStore.putIntValue("significant.numbers", resultSignificantNumbers);
		
		configStore.putBoolValue("metric.prefixes", metricPrefixes.getSelection());

		super.buttonPressed(buttonId);
	}

	/**
	 * Returns null when the trimmed text is non-empty and parses as an Integer, otherwise an error
	 * message: " 12 " passes, while "" and "1.5" are rejected.
	 */
	protected String valid() {
		try {
			if (this.significantNumbers.getText().trim().equals("")) {
				return "Significant number must be populated";
			} else {
				Integer.valueOf(significantNumbers.getText().trim());
			}
			return null;
		} catch (NumberFormatException e) {
			return "Invalid significant number";
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
