/*
 * Read-only dialog listing the functions and constants of each library in tabs, one tab per kind
 * and library, and only when that library has entries of that kind. Each tab holds a StyledText
 * filled by generateFunctionsText or generateConstantsText, whose headings and names are made bold
 * by addStyledText. createContents adds a note to the message when the embedded library has no
 * functions.
 */
package cz.cytefen.maxpr.dialog;

import cz.cytefen.mexpr.SuppliersLibrary;
import cz.cytefen.mexpr.util.classutil.ConstantSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.FunctionalSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.SupplierInfos;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class FuncsDialog extends TitleAreaDialog {
	private List<SuppliersLibrary> libraryInfos;

	public FuncsDialog(Shell shell, List<SuppliersLibrary> libraryInfos) {
		super(shell);
		this.libraryInfos = libraryInfos;
	}

	@Override
	public boolean close() {
		return super.close();
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setTitle("Custom Functions and Constants");
		String warn = "";
		// Only the first library flagged as embedded is checked; the note is added when its
		// function list is empty.
		Optional<SuppliersLibrary> findFirst = libraryInfos.stream().filter(li -> li.embedded).findFirst();
		if (findFirst.isPresent()) {
			SuppliersLibrary suppliersLibrary = findFirst.get();
			if (suppliersLibrary.supplierInfos.funcInfos.size() == 0) {
				warn = " Note: the predefined functions are disabled with @wp directive";
			}
		}
		setMessage(
				"Functions and constant present in jar files inside the lib directory or as includes in editor." + warn,
				SWT.NONE);
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 10;
		layout.marginRight = 10;
		composite.setLayout(layout);
		TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
		tabFolder.setLayout(new GridLayout());
		GridData gridData = new GridData();
		gridData.widthHint = 200;
		tabFolder.setLayoutData(gridData);
		// These fill and grab settings apply to the tab folder, and the same object is also given
		// to each tab's StyledText.
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		// Tabs follow the order of libraryInfos, with a library's functions tab placed before its
		// constants tab.
		for (SuppliersLibrary suppliersLibrary : libraryInfos) {
			if (suppliersLibrary.supplierInfos.funcInfos.size() > 0) {
				TabItem functionsTab = new TabItem(tabFolder, SWT.NONE);
				functionsTab.setText(suppliersLibrary.name + " funcs");
				StyledText functionsText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
				functionsText.setLayoutData(gridData);
				functionsTab.setControl(functionsText);
				generateFunctionsText(functionsText, suppliersLibrary);
			}
			if (suppliersLibrary.supplierInfos.consInfos.size() > 0) {
				TabItem constantsTab = new TabItem(tabFolder, SWT.NONE);
				constantsTab.setText(suppliersLibrary.name + " consts");
				StyledText constantsText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
				constantsText.setLayoutData(gridData);
				constantsTab.setControl(constantsText);
				generateConstantsText(constantsText, suppliersLibrary);
			}
		}
		return composite;
	}

	private void generateFunctionsText(StyledText functionsText, SuppliersLibrary suppliersLibrary) {
		SupplierInfos supplierInfos = suppliersLibrary.supplierInfos;
		List<FunctionalSupplierClassInfo> functionalSupplierClassInfos = supplierInfos.funcInfos;
		addBoldText(functionsText, suppliersLibrary.name + " Functions\n\n");
		// Sorts the library's own funcInfos list in place, using the natural ordering of its
		// elements.
		Collections.sort(functionalSupplierClassInfos);
		for (FunctionalSupplierClassInfo supplierClassInfo : functionalSupplierClassInfos) {
			String functionName = supplierClassInfo.functionName;
			// Each function takes two lines: a bold "name: returnType" followed by " - " and the
			// description, then the syntax string.
			addBoldText(functionsText, functionName + ": " + supplierClassInfo.returnType);
			functionsText.append(" - ");
			functionsText.append(supplierClassInfo.functionDescription);
			functionsText.append("\n");
			functionsText.append(supplierClassInfo.getSyntaxesString());
			functionsText.append("\n");
		}
	}

	private void generateConstantsText(StyledText constantsText, SuppliersLibrary suppliersLibrary) {
		SupplierInfos supplierInfos = suppliersLibrary.supplierInfos;
		List<ConstantSupplierClassInfo> constantSupplierClassInfos = supplierInfos.consInfos;
		addBoldText(constantsText, suppliersLibrary.name + " Constants\n\n");
		// Sorts the library's own consInfos list in place, as for functions.
		Collections.sort(constantSupplierClassInfos);
		for (ConstantSupplierClassInfo supplierClassInfo : constantSupplierClassInfos) {
			String constantName = supplierClassInfo.constantName;
			addBoldText(constantsText, constantName);
			constantsText.append(": ");
			constantsText.append(supplierClassInfo.constantDescription);
			constantsText.append("\n");
		}
	}

	/**
	 * Bold is the only style used when filling the tabs.
	 */
	private void addBoldText(StyledText text, String str) {
		addStyledText(text, str, SWT.BOLD);
	}

	@SuppressWarnings("unused")
	private void addItalicText(StyledText text, String str) {
		addStyledText(text, str, SWT.ITALIC);
	}

	/**
	 * start is the text length before appending, so the range covers exactly the new string: with
	 * 10 characters present, appending "abc" styles offsets 10 to 12.
	 */
	private void addStyledText(StyledText text, String str, int fontStyle) {
		int start = text.getText().length();
		text.append(str);
		StyleRange styleRange = new StyleRange();
		styleRange.start = start;
		styleRange.length = str.length();
		styleRange.fontStyle = fontStyle;
		text.setStyleRange(styleRange);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, since there is nothing to confirm or cancel.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 800);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
