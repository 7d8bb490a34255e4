/*
 * Shows a filterable table of the functions and constants held by the given libraries and inserts
 * the chosen one into the editor's StyledText. createDialogArea builds a filter field, an "In
 * Description" checkbox, the table and a "Vector Functions" checkbox, and every change to these
 * reruns generateFunctionsAndCons, which rebuilds the table sorted by name and selects its first
 * row. OK or a double-click hands a row to applyItem, which writes the name into the editor and
 * closes the dialog. Column widths, dialog size and the vector checkbox are kept in the
 * ConfigStore, and both setters must be called before the dialog's contents are created, because
 * createDialogArea reads their values.
 */
package cz.cytefen.maxpr.dialog;

import cz.cytefen.config.AppConfig;
import cz.cytefen.config.ConfigStore;
import cz.cytefen.maxpr.FensarenGui;
import cz.cytefen.mexpr.SuppliersLibrary;
import cz.cytefen.mexpr.func.MatrixSupplier;
import cz.cytefen.mexpr.func.TensorSupplier;
import cz.cytefen.mexpr.func.VectorSupplier;
import cz.cytefen.mexpr.util.FuncTag;
import cz.cytefen.mexpr.util.classutil.ConstantSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.FunctionalSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.SupplierInfos;
import cz.cytefen.swt.util.Create;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class CompletionDialog extends TitleAreaDialog {
	/**
	 * Functions implemented by these three supplier classes are skipped in
	 * generateFunctionsAndCons, whatever the filter text or checkbox state.
	 */
	private static final Set<String> VECTOR_FACTORY_CLASSES = Set.of(VectorSupplier.class.getName(),
			MatrixSupplier.class.getName(), TensorSupplier.class.getName());

	private List<SuppliersLibrary> libraryInfos;

	private Table table;

	private StyledText styledText;

	private Text searchText;

	private FensarenGui fensarenGui;

	/**
	 * Text already typed before the editor caret; it prefills the filter, and when the editor has
	 * no selection applyItem replaces exactly this many characters before the caret, while an
	 * empty value means a plain insert at the caret.
	 */
	private String initialSearchString = "";

	/**
	 * Read only once, when the checkbox is created, so changing it after the dialog is open has no
	 * effect.
	 */
	private boolean initialInDescription = true;

	private Button inDescCheck;
	private Button vectorFunctionsCheck;

	public CompletionDialog(Shell shell, List<SuppliersLibrary> libraryInfos, StyledText styledText,
			FensarenGui fensarenGui) {
		super(shell);
		this.libraryInfos = libraryInfos;
		this.styledText = styledText;
		this.fensarenGui = fensarenGui;
	}

	@Override
	public boolean close() {
		return super.close();
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setTitle("Completion");
		setMessage("Select function or constant to be inserted", SWT.NONE);
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 10;
		layout.marginRight = 10;
		composite.setLayout(layout);
		GridData gdt = new GridData();
		gdt.grabExcessVerticalSpace = true;
		gdt.verticalAlignment = GridData.FILL;
		gdt.grabExcessHorizontalSpace = true;
		gdt.horizontalAlignment = GridData.FILL;

		// Three-column row holding the label, the filter field and the checkbox; it does not grab
		// vertical space, so extra height goes to the table.
		Composite searchComp = FensarenGui.createGridCompositeIntoGridComposite(composite, 3, c -> {
			c.grabExcessVerticalSpace = false;
		}, false);

		Create.label(searchComp, "Filter:");
		searchText = Create.text(searchComp, "", text -> {
			text.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		});
		// Up and Down in the filter field move the table selection, so the user can keep typing
		// and still pick a row without moving focus.
		searchText.addKeyListener(KeyListener.keyPressedAdapter(e -> {
			if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
				doKey(e.keyCode);
			}
		}));
		inDescCheck = Create.checkButton(searchComp, initialInDescription, "In Description");
		inDescCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> generateFunctionsAndCons()));

		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// A double-click applies the selected row, or the first row when none is selected; an
		// empty table is ignored.
		table.addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> {
			if (table.getItemCount() > 0) {
				applyItem(table.getItem(table.getSelectionIndex() != -1 ? table.getSelectionIndex() : 0));
			}
		}));

		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText("Name");
		// Each column's width is restored from its own ConfigStore key (defaults 80, 250 and 150),
		// and its resize listener writes the new width back so it survives the next opening.
		nameColumn.setWidth(configStore.getIntValue("complet.column.name.width", 80));
		nameColumn.setResizable(true);
		nameColumn.setAlignment(SWT.LEFT);
		nameColumn.addControlListener(ControlListener
				.controlResizedAdapter(e -> configStore.putIntValue("complet.column.name.width", nameColumn.getWidth())));

		TableColumn descColumn = new TableColumn(table, SWT.CENTER);
		descColumn.setText("Description");
		descColumn.setWidth(configStore.getIntValue("complet.column.desc.width", 250));
		descColumn.setResizable(true);
		descColumn.setAlignment(SWT.LEFT);
		descColumn.addControlListener(ControlListener.controlResizedAdapter(
				e -> configStore.putIntValue("complet.column.desc.width", descColumn.getWidth())));

		TableColumn signColumn = new TableColumn(table, SWT.CENTER);
		signColumn.setText("Signature");
		signColumn.setWidth(configStore.getIntValue("complet.column.sign.width", 150));
		signColumn.setResizable(true);
		signColumn.setAlignment(SWT.LEFT);
		signColumn.addControlListener(ControlListener.controlResizedAdapter(
				e -> configStore.putIntValue("complet.column.sign.width", signColumn.getWidth())));

		table.setLayoutData(gdt);

		// Checkbox state is saved under its own key; toggling it saves the new state and refills
		// the table.
		vectorFunctionsCheck = Create.checkButton(composite, configStore.getBoolValue("completion.vector.functions", false), "Vector Functions");
		vectorFunctionsCheck.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			configStore.putBoolValue("completion.vector.functions", vectorFunctionsCheck.getSelection());
			generateFunctionsAndCons();
		}));

		// Registered after the table and both checkboxes exist, because generateFunctionsAndCons
		// reads all of them and setText below can fire this listener.
		searchText.addModifyListener(e -> generateFunctionsAndCons());

		searchText.setText(initialSearchString);
		// Puts the caret after the prefilled text, so further typing extends the filter.
		searchText.setSelection(initialSearchString.length());
		generateFunctionsAndCons();
		return composite;
	}

	/**
	 * A missing selection counts as row 0, so Down then selects row 1; with row 3 selected, Up
	 * selects row 2.
	 */
	private void doKey(int keyCode) {
		int selectionIndex = table.getSelectionIndex();
		if (selectionIndex == -1) {
			selectionIndex = 0;
		}
		if (keyCode == SWT.ARROW_UP) {
			table.select(selectionIndex - 1);
		} else if (keyCode == SWT.ARROW_DOWN) {
			table.select(selectionIndex + 1);
		}
	}

	/**
	 * Three cases, in this order: an editor selection is replaced; with no typed prefix the name
	 * is inserted at the caret; otherwise the prefix before the caret is replaced. Example: prefix
	 * "si", caret at 10, function "sin" gives start 8, the two characters become "sin()" and the
	 * caret goes to 8 + 5 - 1 = 12, between the parentheses. Constants are written without
	 * parentheses and the caret lands after the name.
	 */
	private void applyItem(Widget item) {
		FuncOrCons foc = (FuncOrCons) item.getData();
		// Selection ranges come as offset and length pairs, so index 1 is the length of the first
		// selection and a value above zero means text is selected.
		int[] selectionRanges = styledText.getSelectionRanges();
		if (foc.functionalSupplierClassInfo != null) {
			String updateWithText = foc.name + "()";
			if (selectionRanges[1] > 0) {
				int start = selectionRanges[0];
				styledText.replaceTextRange(selectionRanges[0], selectionRanges[1], updateWithText);
				styledText.setSelection(start + updateWithText.length() - 1);
			} else if (initialSearchString.isEmpty()) {
				styledText.insert(updateWithText);
				styledText.setSelection(styledText.getCaretOffset() + updateWithText.length() - 1);
			} else {
				int start = styledText.getCaretOffset() - initialSearchString.length();
				styledText.replaceTextRange(start, initialSearchString.length(), updateWithText);
				styledText.setSelection(start + updateWithText.length() - 1);
			}
		} else if (foc.constantSupplierClassInfo != null) {
			if (selectionRanges[1] > 0) {
				int start = selectionRanges[0];
				styledText.replaceTextRange(selectionRanges[0], selectionRanges[1], foc.name);
				styledText.setSelection(start + foc.name.length());
			} else if (initialSearchString.isEmpty()) {
				styledText.insert(foc.name);
				styledText.setSelection(styledText.getCaretOffset() + foc.name.length());
			} else {
				int start = styledText.getCaretOffset() - initialSearchString.length();
				styledText.replaceTextRange(start, initialSearchString.length(), foc.name);
				styledText.setSelection(start + foc.name.length());
			}
		}
		// The editor text is already changed when updateSolution is called, and the dialog then
		// closes itself.
		fensarenGui.updateSolution();
		close();
	}

	/**
	 * Clears and refills the table from all libraries. A blank filter becomes null and lists
	 * everything; otherwise an entry matches when its lower-cased name starts with the lower-cased
	 * filter, or, with "In Description" checked, when its description contains it. Example: filter
	 * "Co" becomes "co", so "cos" matches by prefix, and a function described as "computes..."
	 * matches only through its description.
	 */
	private void generateFunctionsAndCons() {
		table.removeAll();
		boolean inDesc = inDescCheck.getSelection();
		boolean vectorFunctions = vectorFunctionsCheck.getSelection();
		String text = searchText.getText().trim().length() > 0 ? searchText.getText().trim().toLowerCase() : null;

		List<FuncOrCons> list = new ArrayList<>();
		for (SuppliersLibrary suppliersLibrary : libraryInfos) {
			SupplierInfos supplierInfos = suppliersLibrary.supplierInfos;
			List<FunctionalSupplierClassInfo> functionalSupplierClassInfos = supplierInfos.funcInfos;
			List<ConstantSupplierClassInfo> consInfos = supplierInfos.consInfos;

			for (FunctionalSupplierClassInfo supplierClassInfo : functionalSupplierClassInfos) {
				if (VECTOR_FACTORY_CLASSES.contains(supplierClassInfo.supplierClass.getName())) {
					continue;
				}
				// Functions tagged VECTOR_ARG appear only while "Vector Functions" is checked;
				// constants ignore this checkbox.
				if (supplierClassInfo.tags.contains(FuncTag.VECTOR_ARG) && !vectorFunctions) {
					continue;
				}
				if (text != null) {
					boolean found = false;
					if (supplierClassInfo.functionName.toLowerCase().startsWith(text)) {
						found = true;
					}
					if (inDesc && supplierClassInfo.functionDescription != null
							&& supplierClassInfo.functionDescription.toLowerCase().contains(text)) {
						found = true;
					}
					if (!found) {
						continue;
					}
				}
				FuncOrCons foc = new FuncOrCons();
				foc.name = supplierClassInfo.functionName;
				foc.functionalSupplierClassInfo = supplierClassInfo;
				list.add(foc);
			}

			for (ConstantSupplierClassInfo constantSupplierClassInfo : consInfos) {
				if (text != null) {
					boolean found = false;
					if (constantSupplierClassInfo.constantName.toLowerCase().startsWith(text)) {
						found = true;
					}
					if (inDesc && constantSupplierClassInfo.constantDescription != null
							&& constantSupplierClassInfo.constantDescription.toLowerCase().contains(text)) {
						found = true;
					}
					if (!found) {
						continue;
					}
				}
				FuncOrCons foc = new FuncOrCons();
				foc.name = constantSupplierClassInfo.constantName;
				foc.constantSupplierClassInfo = constantSupplierClassInfo;
				list.add(foc);
			}
		}

		// Functions and constants are mixed into one list ordered by FuncOrCons.compareTo, which
		// is the case-sensitive String order of their names.
		Collections.sort(list);
		for (FuncOrCons funcOrCons : list) {
			TableItem tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0, funcOrCons.name);
			// The row keeps its FuncOrCons so applyItem can tell a function from a constant.
			tableItem.setData(funcOrCons);
			if (funcOrCons.functionalSupplierClassInfo != null) {
				if (funcOrCons.functionalSupplierClassInfo.functionDescription != null) {
					tableItem.setText(1, funcOrCons.functionalSupplierClassInfo.functionDescription);
				}
				// Only functions fill the signature column; a null description leaves its cell
				// blank.
				tableItem.setText(2, funcOrCons.functionalSupplierClassInfo.getSyntaxesString());
			} else if (funcOrCons.constantSupplierClassInfo != null) {
				if (funcOrCons.constantSupplierClassInfo.constantDescription != null) {
					tableItem.setText(1, funcOrCons.constantSupplierClassInfo.constantDescription);
				}
			}
		}
		// Preselects the top match so OK or a double-click applies it at once.
		table.select(0);
	}

	public void setInitialSearchString(String initialSearchString) {
		this.initialSearchString = initialSearchString;
	}

	public void setInitialInDescription(boolean initialInDescription) {
		this.initialInDescription = initialInDescription;
	}

	/**
	 * One entry in the completion table: generateFunctionsAndCons sets exactly one of the two info
	 * fields, and name, which copies that entry's function or constant name, is the sort key.
	 */
	public static class FuncOrCons implements Comparable<FuncOrCons> {
		public String name;
		public FunctionalSupplierClassInfo functionalSupplierClassInfo;
		public ConstantSupplierClassInfo constantSupplierClassInfo;

		@Override
		public int compareTo(FuncOrCons o) {
			return name.compareTo(o.name);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void initializeBounds() {
		// The saved size, 400 by 400 if none is stored, is applied after the minimum, and the
		// resize listener stores the shell size under the same keys.
		getShell().setMinimumSize(600, 600);
		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		int width = configStore.getIntValue("completion.width", 400);
		int height = configStore.getIntValue("completion.height", 400);
		getShell().setSize(width, height);
		getShell().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event e) {
				Rectangle rect = getShell().getBounds();
				configStore.putIntValue("completion.width", rect.width);
				configStore.putIntValue("completion.height", rect.height);
			}
		});
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// OK without a selection falls back to the first row, and with an empty table it acts like
		// Cancel; every other button gets the default handling.
		if (buttonId == IDialogConstants.OK_ID) {
			int selectionIndex = table.getSelectionIndex();
			if (selectionIndex == -1) {
				if (table.getItemCount() == 0) {
					super.buttonPressed(IDialogConstants.CANCEL_ID);
					return;
				} else {
					selectionIndex = 0;
				}
			}
			TableItem item = table.getItem(selectionIndex);
			applyItem(item);
		} else {
			super.buttonPressed(buttonId);
		}
	}
}
