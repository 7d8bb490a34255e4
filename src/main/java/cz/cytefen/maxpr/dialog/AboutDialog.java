/*
 * Builds the about dialog: a title area with the application name and a version read from
 * Resource, a column of information labels, and a tab folder whose single tab holds wrapped text
 * with bold and italic runs. createDialogArea lays out the widgets and then fills the text through
 * the styled-append helpers. The button bar offers only OK, and the window opens at a fixed size.
 */
package cz.cytefen.maxpr.dialog;

import cz.cytefen.maxpr.util.Resource;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class AboutDialog extends TitleAreaDialog {

    private StyledText contentText;

    public AboutDialog(Shell shell) {
        super(shell);
    }

    @Override
    public boolean close() {
        return super.close();
    }

    @Override
    protected Control createContents(Composite parent) {
        // Title and message are set after super.createContents, because the title area widgets
        // exist only once the superclass has built them.
        Control contents = super.createContents(parent);
        setTitle("Fensaren Calculator");
        setMessage("Version " + Resource.getVersion(), IMessageProvider.NONE);
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // Side margins of 10 pixels keep the labels and the tab folder off the dialog edges.
        GridLayout layout = new GridLayout();
        layout.marginLeft = 10;
        layout.marginRight = 10;
        composite.setLayout(layout);

        Label author = new Label(composite, SWT.READ_ONLY);
        author.setText("Author : John Doe");

        Label licence = new Label(composite, SWT.READ_ONLY);
        licence.setText("Licence: Free");

        Label copyright = new Label(composite, SWT.READ_ONLY);
        copyright.setText("Copyright: John Doe");

        Label iconsAuthor = new Label(composite, SWT.READ_ONLY);
        iconsAuthor.setText("Icons: https://icons.example/oxygen-icons-png");

        // Fills and grabs space in both directions, so the tab folder and its text take all the
        // room left below the labels.
        GridData gdt = new GridData();
        gdt.grabExcessVerticalSpace = true;
        gdt.verticalAlignment = SWT.FILL;
        gdt.grabExcessHorizontalSpace = true;
        gdt.horizontalAlignment = SWT.FILL;

        TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
        tabFolder.setLayout(new GridLayout());
        tabFolder.setLayoutData(gdt);

        // Create a tab item
        TabItem contentTab = new TabItem(tabFolder, SWT.NONE);
        contentTab.setText("Introduction");

        // Add text to the content tab
        contentText = new StyledText(tabFolder,
                SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        contentText.setLayoutData(gdt);
        contentTab.setControl(contentText);

        // Must run after contentText is created, because every helper appends to that field.
        generateContentText();
        return composite;
    }

    private void generateContentText() {
        // Plain appends keep the default style; only text passed through the bold and italic
        // helpers gets a style range, and the order of calls is the order of the text.
        contentText.append("Tool for solving mathematical expressions.\n\n");
        addBoldText(contentText, "INTRODUCTION\n\n");
        addBoldText(contentText, "Simplest example of expression:\n");
        addItalicText(contentText, "sin(0) + 10 / 2\n\n");
        contentText.append("Or only:\n");
        addItalicText(contentText, "10\n");
        contentText.append("which has a result of 10\n\n");
        addBoldText(contentText, "Declare a variable:\n");
        addItalicText(contentText, "x = 5\n");
        contentText.append("Declared variable 'x' with value 5.\n");
        addBoldText(contentText, "and use it:\n");
        addItalicText(contentText, "1 / x\n");
        contentText.append("which has a result of 0.2\n\n");
        contentText.append("Note: it doesn't matter which line is first, both lines could be swapped\n\n");
        addBoldText(contentText, "More complex expression to declare a variable:\n");
        addItalicText(contentText, "a = 5\nb = 1 + a ^ 2\n");
        contentText.append("Variable can contain any expression using other declared variables or even functions.\n\n");
        addBoldText(contentText, "Custom function definition\n");
        contentText.append(
                "It's possible to make a custom function to be used in expressions and equations. The name must start with a letter and it can contain any alphanumeric character. When it's same as a predefined function it overrides it.\n");
        addBoldText(contentText, "Example of custom definition of function:\n");
        addItalicText(contentText, "f(a, b) = sqrt(a ^ 2 + b ^ 2)\n\n");
        addBoldText(contentText, "and use it:\n");
        addItalicText(contentText, "f(10, 20)\n\n");
        addBoldText(contentText, "SUPPORTED OPERATORS\n");
        contentText.append("+, -, *, /, ^\n");
        contentText.append("See also functions because they can also do some action like operators.\n\n");
    }

    private void addBoldText(StyledText text, String str) {
        addStyledText(text, str, SWT.BOLD);
    }

    private void addItalicText(StyledText text, String str) {
        addStyledText(text, str, SWT.ITALIC);
    }

    private void addStyledText(StyledText text, String str, int fontStyle) {
        // The offset is captured before appending so the range covers exactly the new text: with
        // 42 characters already present, appending INTRODUCTION plus two newlines (14 characters)
        // styles offsets 42 to 55.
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
        // Only an OK button is created, marked as default so that Enter activates it.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Point getInitialSize() {
        // Fixed initial size of 600 by 800 pixels, width first.
        return new Point(600, 800);
    }
}
